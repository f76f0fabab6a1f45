// Stand-in for the host IDE's edition check: the stand-in is not a licensed edition unless a test says so.
package com.intellij.ultimate;

public final class PluginVerifier {
  private static volatile boolean ourLicensed;

  public static void setLicensedForTests(boolean licensed) {
    ourLicensed = licensed;
  }

  public static void verifyUltimatePlugin() {
    if (!ourLicensed) throw new IllegalStateException("This plug-in needs a licensed edition of the IDE");
  }
}
