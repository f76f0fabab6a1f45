// Stand-in for the host IDE's ModuleRootManager: a module's one content root.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;

public class ModuleRootManager {
  private final ContentEntry myContentEntry = new ContentEntry();

  public static ModuleRootManager getInstance(Module module) {
    return module.getRootModel();
  }

  /**
   * Always exactly one content entry here; the IDE allows any number.
   */
  public ContentEntry[] getContentEntries() {
    return new ContentEntry[]{myContentEntry};
  }
}
