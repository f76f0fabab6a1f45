// Stand-in for the host IDE's Content (one tab of a tool window).
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface Content {
  JComponent getComponent();

  String getDisplayName();

  String getHelpId();

  void setHelpId(String helpId);
}
