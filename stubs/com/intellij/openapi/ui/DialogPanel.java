// Stand-in for the host IDE's DialogPanel (the panel a UI DSL builder produces).
package com.intellij.openapi.ui;

import javax.swing.JPanel;
import java.awt.LayoutManager;

public class DialogPanel extends JPanel {
  public DialogPanel(LayoutManager layout) { super(layout); }
}
