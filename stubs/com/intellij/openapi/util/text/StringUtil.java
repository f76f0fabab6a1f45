// Stand-in for the host IDE's StringUtil (null-safe string helpers).
package com.intellij.openapi.util.text;

import java.util.Objects;

public final class StringUtil {
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }

  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.isBlank();
  }

  public static String notNullize(String s) {
    return s == null ? "" : s;
  }

  public static boolean equals(String s1, String s2) {
    return Objects.equals(s1, s2);
  }

  public static String trimStart(String s, String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  public static String trimEnd(String s, String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }
}
