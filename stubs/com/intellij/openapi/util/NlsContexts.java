// Stand-in for the host IDE's NlsContexts: markers for localized texts.
package com.intellij.openapi.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class NlsContexts {
  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER})
  public @interface NotificationContent {
  }

  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER})
  public @interface ProgressText {
  }
}
