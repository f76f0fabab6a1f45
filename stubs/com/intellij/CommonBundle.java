// Stand-in for the host IDE's CommonBundle (common button texts).
package com.intellij;

public final class CommonBundle {
  public static String getYesButtonText() { return "Yes"; }

  public static String getNoButtonText() { return "No"; }
}
