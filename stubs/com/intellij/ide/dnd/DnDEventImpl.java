// Stand-in for the host IDE's DnDEvent implementation: a drag of an object at a point of its handler component.
package com.intellij.ide.dnd;

import com.intellij.ui.awt.RelativeRectangle;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;

public class DnDEventImpl implements DnDEvent {
  private final DnDAction myAction;
  private final Object myAttached;
  private final Component myHandler;
  private final Point myPoint;
  private boolean myDropPossible;
  private String myExpectedResult;

  public DnDEventImpl(DnDAction action, Object attached, Component handler, Point point) {
    myAction = action;
    myAttached = attached;
    myHandler = handler;
    myPoint = point;
  }

  @Override
  public Object getAttachedObject() { return myAttached; }

  @Override
  public DnDAction getAction() { return myAction; }

  @Override
  public Component getHandlerComponent() { return myHandler; }

  @Override
  public Point getPoint() { return new Point(myPoint); }

  @Override
  public Point getPointOn(Component component) { return SwingUtilities.convertPoint(myHandler, myPoint, component); }

  /**
   * The IDE draws the highlight rectangle over the target; this stub ignores both arguments and
   * draws nothing.
   */
  @Override
  public void setHighlighting(RelativeRectangle rectangle, int type) {
  }

  @Override
  public void setDropPossible(boolean possible, String expectedResult) {
    myDropPossible = possible;
    myExpectedResult = expectedResult;
  }

  @Override
  public void setDropPossible(boolean possible) { setDropPossible(possible, null); }

  public boolean isDropPossible() { return myDropPossible; }

  public String getExpectedDropResult() { return myExpectedResult; }
}
