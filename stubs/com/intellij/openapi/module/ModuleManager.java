// Stand-in for the host IDE's ModuleManager: a project opened from a folder has one module.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ModuleManager {
  private static final Map<Project, ModuleManager> ourInstances = new ConcurrentHashMap<>();
  private final Module[] myModules = {new Module()};

  public static ModuleManager getInstance(Project project) {
    return ourInstances.computeIfAbsent(project, p -> new ModuleManager());
  }

  public Module[] getModules() {
    return myModules;
  }
}
