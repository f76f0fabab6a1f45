// Stand-in for the host IDE's ContentEntry: the marked folders of a content root, by URL.
package com.intellij.openapi.roots;

import org.jetbrains.jps.model.java.JavaResourceRootType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContentEntry {
  private final List<SourceFolder> mySourceFolders = new CopyOnWriteArrayList<>();
  private final List<String> myExcludeFolderUrls = new CopyOnWriteArrayList<>();

  /**
   * Returns nothing in this stub, where the host's addSourceFolder returns the new SourceFolder.
   */
  public void addSourceFolder(String url, boolean isTestSource) {
    mySourceFolders.add(new SourceFolder(url, isTestSource, null));
  }

  public void addSourceFolder(String url, JavaResourceRootType type) {
    mySourceFolders.add(new SourceFolder(url, false, type));
  }

  public void addExcludeFolder(String url) {
    myExcludeFolderUrls.add(url);
  }

  public SourceFolder[] getSourceFolders() {
    return mySourceFolders.toArray(new SourceFolder[0]);
  }

  public List<String> getExcludeFolderUrls() {
    return myExcludeFolderUrls;
  }
}
