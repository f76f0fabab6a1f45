// Stand-in for the host IDE's ProjectUtil: opens a folder as a project, as the start does.
package com.intellij.ide.impl;

import com.intellij.idea.Main;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;

public final class ProjectUtil {
  public static Project openOrImport(Path path) {
    return Main.openProject(path);
  }
}
