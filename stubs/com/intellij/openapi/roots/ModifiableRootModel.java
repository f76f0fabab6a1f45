// Stand-in for the host IDE's ModifiableRootModel: the stand-in changes a module's roots in place.
package com.intellij.openapi.roots;

public final class ModifiableRootModel extends ModuleRootManager {
}
