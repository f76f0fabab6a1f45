// Stand-in for the host IDE's LocalFileSystem: finds existing local files and holds the VFS listeners.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.Nullable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalFileSystem {
  private static final LocalFileSystem ourInstance = new LocalFileSystem();
  final List<VirtualFileListener> myListeners = new CopyOnWriteArrayList<>();

  public static LocalFileSystem getInstance() {
    return ourInstance;
  }

  public @Nullable VirtualFile findFileByNioFile(Path path) {
    // Each call makes a new object, equal to others only by path, where the host hands back one
    // cached VirtualFile per path.
    return Files.exists(path) ? new VirtualFile(path) {} : null;
  }

  public @Nullable VirtualFile findFileByPath(String path) {
    return findFileByNioFile(Paths.get(path));
  }

  public void addVirtualFileListener(VirtualFileListener listener) {
    myListeners.add(listener);
  }

  public void removeVirtualFileListener(VirtualFileListener listener) {
    myListeners.remove(listener);
  }
}
