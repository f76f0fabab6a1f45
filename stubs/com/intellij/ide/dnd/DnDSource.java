// Stand-in for the host IDE's DnDSource: what a component hands to a drag it starts (the drag's attached object).
package com.intellij.ide.dnd;

import java.awt.Point;

public interface DnDSource {
  Object startDragging(DnDAction action, Point dragOrigin);
}
