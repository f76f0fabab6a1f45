// Stand-in for the host IDE's DnDEvent (a drag over or a drop on a target).
package com.intellij.ide.dnd;

import com.intellij.ui.awt.RelativeRectangle;

import java.awt.Component;
import java.awt.Point;

public interface DnDEvent {
  Object getAttachedObject();

  DnDAction getAction();

  Component getHandlerComponent();

  Point getPoint();

  Point getPointOn(Component component);

  void setHighlighting(RelativeRectangle rectangle, int type);

  void setDropPossible(boolean possible, String expectedResult);

  void setDropPossible(boolean possible);
}
