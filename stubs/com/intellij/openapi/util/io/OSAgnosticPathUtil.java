// Stand-in for the host IDE's OSAgnosticPathUtil.
package com.intellij.openapi.util.io;

public final class OSAgnosticPathUtil {
  /** True for paths starting with a drive letter and a colon, e.g. "C:". */
  public static boolean startsWithWindowsDrive(String path) {
    return path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':';
  }
}
