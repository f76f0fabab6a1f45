// Stand-in for the host IDE's ModuleManager: a project opened from a folder has one module.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ModuleManager {
  private static final Map<Project, Module> ourModules = new ConcurrentHashMap<>();
  private final Module myModule;

  private ModuleManager(Module module) {
    myModule = module;
  }

  public static ModuleManager getInstance(Project project) {
    return new ModuleManager(ourModules.computeIfAbsent(project, p -> new Module()));
  }

  public Module[] getModules() {
    return new Module[]{myModule};
  }
}
