// Stand-in for the host IDE's Module: a project's one module, whose roots are kept in memory, not saved.
package com.intellij.openapi.module;

import com.intellij.openapi.roots.ModifiableRootModel;

public final class Module {
  private final ModifiableRootModel myRootModel = new ModifiableRootModel();

  public ModifiableRootModel getRootModel() {
    return myRootModel;
  }
}
