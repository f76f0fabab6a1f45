// Stand-in for the host IDE's FileUtil.
package com.intellij.openapi.util.io;

import java.io.File;

public final class FileUtil {
  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }

  public static String toSystemDependentName(String path) {
    return path.replace('/', File.separatorChar);
  }
}
