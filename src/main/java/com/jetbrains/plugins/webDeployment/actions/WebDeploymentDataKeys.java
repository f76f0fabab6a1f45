/*
 * Declares the keys under which the remote browser hands its server, selected nodes, connection,
 * remote files and tree to actions. UploadAction reads SERVER_TREE to learn that it was started
 * from the tree.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.DataKey;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import org.apache.commons.vfs2.FileObject;

/**
 * Data the remote browser provides to actions.
 */
public final class WebDeploymentDataKeys {
  /**
   * Each key is found by its string name, so every name here must differ from the names of other
   * data keys.
   */
  public static final DataKey<Deployable> DEPLOYABLE = DataKey.create("WebDeployment.Deployable");
  public static final DataKey<ServerTreeNode[]> SERVER_NODES = DataKey.create("WebDeployment.ServerNodes");
  public static final DataKey<RemoteConnection> REMOTE_CONNECTION = DataKey.create("WebDeployment.RemoteConnection");
  public static final DataKey<FileObject[]> REMOTE_ITEMS = DataKey.create("WebDeployment.RemoteItems");
  // Present only when an action runs in the remote browser.
  public static final DataKey<ServerTree> SERVER_TREE = DataKey.create("WebDeployment.ServerTree");

  /**
   * The class holds only constants, so the private constructor keeps it from being instantiated.
   */
  private WebDeploymentDataKeys() {
  }
}
