// Stand-in for the host IDE's VfsUtilCore.
package com.intellij.openapi.vfs;

import java.util.ArrayList;

public class VfsUtilCore {
  public static String pathToUrl(String path) {
    return "file://" + path;
  }

  /** Keeps only the files that lie under no other file of the collection. */
  public static class DistinctVFilesRootsCollection extends ArrayList<VirtualFile> {
    public DistinctVFilesRootsCollection(VirtualFile[] files) {
      for (VirtualFile file : files) add(file);
    }

    @Override
    public boolean add(VirtualFile file) {
      if (contains(file) || stream().anyMatch(root -> isUnder(file, root))) return false;
      removeIf(root -> isUnder(root, file));
      return super.add(file);
    }

    private static boolean isUnder(VirtualFile file, VirtualFile root) {
      return file.toNioPath().startsWith(root.toNioPath()) && !file.equals(root);
    }
  }
}
