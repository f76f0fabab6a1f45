// Stand-in for the host IDE's RelativeRectangle (a rectangle in a component's coordinates).
package com.intellij.ui.awt;

import javax.swing.JComponent;
import java.awt.Rectangle;

public final class RelativeRectangle {
  private final JComponent myComponent;

  /**
   * This stub drops the rectangle, unlike the IDE's class, which keeps it.
   */
  public RelativeRectangle(JComponent component, Rectangle rectangle) { myComponent = component; }

  public JComponent getComponent() { return myComponent; }
}
