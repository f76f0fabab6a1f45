package com.jetbrains.plugins.webDeployment.ui.remotebrowser;

import com.intellij.ui.treeStructure.SimpleNode;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A remote file or folder in the server tree.
 */
public class ServerTreeNode extends SimpleNode {
  private final @NotNull ServerTree myTree;
  // The raw remote path, as the server names it.
  private final @NotNull String myPath;
  private final boolean myIsDirectory;

  public ServerTreeNode(@NotNull ServerTree tree, @Nullable ServerTreeNode parent, @NotNull String path, boolean isDirectory) {
    super(tree.getProject(), parent);
    myTree = tree;
    myPath = path;
    myIsDirectory = isDirectory;
  }

  public @NotNull ServerTree getTree() {
    return myTree;
  }

  public @NotNull String getPath() {
    return myPath;
  }

  public boolean isDirectory() {
    return myIsDirectory;
  }

  /**
   * Resolved anew on each call through the tree's connection, so it can fail with
   * FileSystemException.
   */
  public @NotNull FileObject getFile() throws FileSystemException {
    return myTree.getConnection().resolve(new WebServerConfig.RemotePath(myPath));
  }

  @Override
  public boolean isAlwaysLeaf() {
    return !myIsDirectory;
  }

  /** The folder's remote children, listed through the server connection: folders first, then by name. */
  @Override
  public SimpleNode @NotNull [] getChildren() {
    List<ServerTreeNode> nodes = new ArrayList<>();
    try {
      for (FileObject child : getFile().getChildren()) {
        // A WebDAV listing names the folder itself too, as a child that does not exist.
        if (child.exists()) nodes.add(new ServerTreeNode(myTree, this, myTree.getServer().getRemotePath(child).path, child.isFolder()));
      }
    }
    catch (FileSystemException e) {
      // An unreadable folder shows empty; the tree has no other place for the error.
      nodes.clear();
    }
    // The key !isDirectory is false for folders, and false sorts first. Within each group nodes
    // are ordered by their shown name, case-sensitively.
    nodes.sort(Comparator.comparing((ServerTreeNode node) -> !node.isDirectory()).thenComparing(ServerTreeNode::toString));
    return nodes.toArray(new SimpleNode[0]);
  }

  // The tree draws a node by its text: the root by its whole path, the others by their name.
  @Override
  public String toString() {
    // Both separators count. For example "/var/www/a.txt" shows as "a.txt" and "C:\site\b" as "b".
    // With no separator, lastIndexOf gives -1 and the whole path is shown.
    return getParent() == null ? myPath : myPath.substring(myPath.replace('\\', '/').lastIndexOf('/') + 1);
  }
}
