// Stand-in for the host IDE's ModuleRootModificationUtil: runs the change on the module's model.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.util.Consumer;

public final class ModuleRootModificationUtil {
  public static void updateModel(Module module, Consumer<? super ModifiableRootModel> task) {
    task.consume(module.getRootModel());
  }
}
