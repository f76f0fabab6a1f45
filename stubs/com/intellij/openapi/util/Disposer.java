// Stand-in for the host IDE's Disposer: a parent/child tree, children disposed first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.*;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> ourChildren = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> ourParent = new IdentityHashMap<>();
  private static final Set<Disposable> ourDisposed = Collections.newSetFromMap(new IdentityHashMap<>());

  public static Disposable newDisposable() {
    return new Disposable() {
      @Override
      public void dispose() {
      }
    };
  }

  /**
   * Registering under a parent that was already disposed is accepted in this stub and the child is
   * never disposed with it, while the host's Disposer throws in that case.
   */
  public static synchronized void register(Disposable parent, Disposable child) {
    Disposable old = ourParent.put(child, parent);
    if (old != null) ourChildren.get(old).remove(child);
    ourChildren.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
  }

  public static synchronized boolean isDisposed(Disposable d) {
    return ourDisposed.contains(d);
  }

  public static void dispose(Disposable d) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      if (!ourDisposed.add(d)) return;
      children = ourChildren.remove(d);
      Disposable parent = ourParent.remove(d);
      if (parent != null && ourChildren.containsKey(parent)) ourChildren.get(parent).remove(d);
    }
    if (children != null) {
      for (int i = children.size() - 1; i >= 0; i--) {
        synchronized (Disposer.class) {
          ourParent.remove(children.get(i));
        }
        dispose(children.get(i));
      }
    }
    d.dispose();
  }
}
