package com.jetbrains.plugins.webDeployment.ui.remotebrowser;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.Deployable;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of one server's remote files in the Remote Host tool window.
 */
public class ServerTree extends JTree {
  private final @NotNull Project myProject;
  private final @NotNull Deployable myServer;

  public ServerTree(@NotNull Project project, @NotNull Deployable server) {
    myProject = project;
    myServer = server;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull Deployable getServer() {
    return myServer;
  }

  public static @Nullable ServerTreeNode getServerTreeNode(@Nullable TreePath path) {
    // The tree model's nodes are the SimpleNodes themselves; the root may be of another kind.
    Object node = path == null ? null : path.getLastPathComponent();
    return node instanceof ServerTreeNode ? (ServerTreeNode)node : null;
  }
}
