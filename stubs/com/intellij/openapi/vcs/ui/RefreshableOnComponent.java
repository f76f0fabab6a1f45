// Stand-in for the host IDE's RefreshableOnComponent (an options panel of the commit dialog).
package com.intellij.openapi.vcs.ui;

import javax.swing.JComponent;

public interface RefreshableOnComponent {
  JComponent getComponent();

  void saveState();

  void restoreState();
}
