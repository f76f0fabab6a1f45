// Stand-in for the host IDE's ToolWindow (holds Swing content).
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;

public interface ToolWindow {
  String getId();

  boolean isAvailable();

  void setAvailable(boolean available);

  ContentManager getContentManager();

  // The window's Swing component; a factory fills an empty window on first use.
  JComponent getComponent();
}
