// Stand-in for the host IDE's FileEditorManager: keeps the open files (no editors are shown) and tells of new ones.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileEditorManager {
  private static final Map<Project, FileEditorManager> ourInstances = new ConcurrentHashMap<>();
  private final CopyOnWriteArrayList<VirtualFile> myOpenFiles = new CopyOnWriteArrayList<>();
  private final Project myProject;

  private FileEditorManager(Project project) {
    myProject = project;
  }

  public static FileEditorManager getInstance(Project project) {
    return ourInstances.computeIfAbsent(project, FileEditorManager::new);
  }

  public void openFile(VirtualFile file, boolean focusEditor) {
    // This class has no way to close a file, so a file stays listed once it is opened, and opening
    // it again sends no further event.
    if (!myOpenFiles.addIfAbsent(file)) return;
    myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file);
  }

  public VirtualFile[] getOpenFiles() {
    return myOpenFiles.toArray(VirtualFile.EMPTY_ARRAY);
  }
}
