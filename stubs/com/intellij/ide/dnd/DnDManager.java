// Stand-in for the host IDE's DnDManager: a component's drag source and drop target, kept as its client properties.
package com.intellij.ide.dnd;

import javax.swing.JComponent;

public final class DnDManager {
  private static final DnDManager ourInstance = new DnDManager();

  public static DnDManager getInstance() { return ourInstance; }

  /**
   * This only stores the source and starts no drag, unlike the host IDE.
   */
  public void registerSource(DnDSource source, JComponent component) { component.putClientProperty(DnDSource.class, source); }

  public void registerTarget(DnDTarget target, JComponent component) { component.putClientProperty(DnDTarget.class, target); }
}
