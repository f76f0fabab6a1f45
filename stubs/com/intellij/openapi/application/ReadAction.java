// Stand-in for the host IDE's ReadAction: the stand-in has no lock, so it runs directly.
package com.intellij.openapi.application;

import com.intellij.util.ThrowableRunnable;

public final class ReadAction {
  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    action.run();
  }
}
