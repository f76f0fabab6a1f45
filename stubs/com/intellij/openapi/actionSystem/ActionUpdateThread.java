// Stand-in for the host IDE's ActionUpdateThread.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread { BGT, EDT }
