package com.jetbrains.plugins.webDeployment.ui.remotebrowser;

import com.intellij.openapi.project.Project;
import com.intellij.ui.treeStructure.SimpleNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A remote file or folder in the server tree.
 */
public class ServerTreeNode extends SimpleNode {
  // The raw remote path, as the server names it.
  private final @NotNull String myPath;
  private final boolean myIsDirectory;

  public ServerTreeNode(@NotNull Project project, @Nullable ServerTreeNode parent, @NotNull String path, boolean isDirectory) {
    super(project, parent);
    myPath = path;
    myIsDirectory = isDirectory;
  }

  public @NotNull String getPath() {
    return myPath;
  }

  public boolean isDirectory() {
    return myIsDirectory;
  }

  @Override
  public boolean isAlwaysLeaf() {
    return !myIsDirectory;
  }

  /** The folder's remote children, listed through the server connection. */
  @Override
  public SimpleNode @NotNull [] getChildren() {
    throw new UnsupportedOperationException("not written yet");
  }
}
