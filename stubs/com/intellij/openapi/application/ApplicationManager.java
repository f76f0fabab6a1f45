// Stand-in for the host IDE's ApplicationManager: the application is made on first use.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

public class ApplicationManager {
  private static Application ourApplication;

  public static synchronized Application getApplication() {
    // Made on first use here; the IDE's getApplication returns null until one is set.
    if (ourApplication == null) ourApplication = new ApplicationImpl();
    return ourApplication;
  }
}
