// Stand-in for the host IDE's WriteIntentReadAction: the stand-in has no lock, so it runs directly.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;

public final class WriteIntentReadAction {
  public static void run(Runnable action) {
    action.run();
  }

  public static <T> T compute(Computable<T> action) {
    return action.compute();
  }
}
