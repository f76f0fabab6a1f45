// Stand-in for the host IDE's RelativeRectangle (a rectangle in a component's coordinates).
package com.intellij.ui.awt;

import javax.swing.JComponent;
import java.awt.Rectangle;

public final class RelativeRectangle {
  private final JComponent myComponent;
  private final Rectangle myRectangle;

  public RelativeRectangle(JComponent component, Rectangle rectangle) {
    myComponent = component;
    myRectangle = rectangle;
  }

  public JComponent getComponent() { return myComponent; }

  public Rectangle getRectangle() { return myRectangle; }
}
