// Stand-in for the host IDE's Disposable (plain, for the plug-in's own code to run).
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
