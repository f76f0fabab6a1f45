// Stand-in for the host IDE's FileEditorManager: keeps the project's open files (no editors are shown).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileEditorManager {
  private static final Map<Project, FileEditorManager> ourInstances = new ConcurrentHashMap<>();
  private final List<VirtualFile> myOpenFiles = new CopyOnWriteArrayList<>();

  public static FileEditorManager getInstance(Project project) {
    return ourInstances.computeIfAbsent(project, p -> new FileEditorManager());
  }

  public void openFile(VirtualFile file, boolean focusEditor) {
    if (!myOpenFiles.contains(file)) myOpenFiles.add(file);
  }

  public VirtualFile[] getOpenFiles() {
    return myOpenFiles.toArray(VirtualFile.EMPTY_ARRAY);
  }
}
