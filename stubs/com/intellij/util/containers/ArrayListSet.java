// Stand-in for the host IDE's ArrayListSet: an insertion-ordered set over a list.
package com.intellij.util.containers;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArrayListSet<E> extends AbstractSet<E> {
  private final List<E> myElements = new ArrayList<>();

  @Override
  public boolean add(E e) {
    return !myElements.contains(e) && myElements.add(e);
  }

  @Override
  public Iterator<E> iterator() {
    return myElements.iterator();
  }

  @Override
  public int size() {
    return myElements.size();
  }
}
