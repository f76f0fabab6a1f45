// Stand-in for the host IDE's DnDTarget.
package com.intellij.ide.dnd;

public interface DnDTarget {
  boolean update(DnDEvent event);

  void drop(DnDEvent event);
}
