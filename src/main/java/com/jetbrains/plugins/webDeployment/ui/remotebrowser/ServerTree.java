/*
 * A Swing tree of one server's remote files, built on a StructureTreeModel whose root is a
 * ServerTreeNode for the server's root path. The project, server and connection are fixed at
 * construction; nodes read them back through the getters to list their children through the
 * connection. refreshAndSelect invalidates the whole model, then on a later event-thread turn
 * walks each given path down from the root and selects those it can still reach.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser;

import com.intellij.openapi.project.Project;
import com.intellij.ui.tree.StructureTreeModel;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of one server's remote files in the Remote Host tool window, read through its open
 * connection.
 */
public class ServerTree extends JTree {
  private final @NotNull Project myProject;
  private final @NotNull Deployable myServer;
  private final @NotNull RemoteConnection myConnection;

  public ServerTree(@NotNull Project project, @NotNull Deployable server, @NotNull RemoteConnection connection) {
    myProject = project;
    myServer = server;
    myConnection = connection;
    // The root is the server's root folder (the mounted folder for folder servers).
    setModel(new StructureTreeModel(new ServerTreeNode(this, null, server.computeWebServerConfig().getFullPath(""), true)));
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull Deployable getServer() {
    return myServer;
  }

  public @NotNull RemoteConnection getConnection() {
    return myConnection;
  }

  /**
   * Re-reads the tree after a transfer changed the server and selects the paths (those still on it);
   * on the event thread.
   */
  public void refreshAndSelect(@NotNull Collection<WebServerConfig.RemotePath> paths) {
    ((StructureTreeModel)getModel()).invalidate(getModel().getRoot(), true);
    // After the model's change event, which collapses the tree.
    SwingUtilities.invokeLater(() -> {
      // Only paths that findPath still reaches are collected, so items a transfer removed simply
      // drop out of the selection.
      List<TreePath> found = new ArrayList<>();
      for (WebServerConfig.RemotePath path : paths) {
        TreePath treePath = findPath(path.path);
        if (treePath != null) found.add(treePath);
      }
      setSelectionPaths(found.toArray(new TreePath[0]));
    });
  }

  private @Nullable TreePath findPath(@NotNull String path) {
    ServerTreeNode node = (ServerTreeNode)getModel().getRoot();
    TreePath result = new TreePath(node);
    // The walk stops at the node whose remainder toward the target is the empty string; each step
    // goes into a child whose remainder is not null, and when several children qualify the last
    // one in model order wins.
    while (!"".equals(DeploymentPathUtils.getPathRemainder(node.getPath(), path, myServer.isCaseSensitive()))) {
      ServerTreeNode next = null;
      for (int i = 0; i < getModel().getChildCount(node); i++) {
        ServerTreeNode child = (ServerTreeNode)getModel().getChild(node, i);
        if (DeploymentPathUtils.getPathRemainder(child.getPath(), path, myServer.isCaseSensitive()) != null) next = child;
      }
      // No child leads toward the target, so the path is not in the tree and the caller leaves it
      // unselected.
      if (next == null) return null;
      node = next;
      result = result.pathByAddingChild(node);
    }
    return result;
  }

  /**
   * Gives an empty array, not null, when nothing is selected, because getSelectionPaths then
   * returns null.
   */
  public ServerTreeNode @NotNull [] getSelectedNodes() {
    List<ServerTreeNode> nodes = new ArrayList<>();
    TreePath[] paths = getSelectionPaths();
    if (paths != null) {
      for (TreePath path : paths) nodes.add(getServerTreeNode(path));
    }
    return nodes.toArray(new ServerTreeNode[0]);
  }

  /**
   * Null for a null path or for a last component that is not a ServerTreeNode.
   */
  public static @Nullable ServerTreeNode getServerTreeNode(@Nullable TreePath path) {
    Object node = path == null ? null : path.getLastPathComponent();
    return node instanceof ServerTreeNode ? (ServerTreeNode)node : null;
  }
}
