/*
 * Keeps an open connection to a server and a tree of its folders that is filled in lazily, each
 * node holding a FileObject. initialize must run first: it finds the temporary mapping, closes any
 * earlier connection, opens a new one and loads the top level. Button clicks update the root path
 * and the action-path map, and listeners are told of every tree selection and every root change.
 * Callers read the root through getProjectRootPathOrCommitSelectedPath, which also writes the
 * mapping's deploy path. dispose closes the connection.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.awt.BorderLayout;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Browses a server's folders to pick the project root there; its buttons set the selected folder as the root or mark
 * it with the remote action types. Paths are full server paths (local paths for mounted folders).
 */
public class ServerTreeForm implements Disposable {
  public interface RootChangedListener {
    void rootChanged();
  }

  private final JPanel myRootPanel = new JPanel(new BorderLayout());
  private final JPanel myButtons = new JPanel();
  /**
   * Starts without a root; initialize installs the model.
   */
  private final JTree myTree = new JTree((DefaultMutableTreeNode)null);
  private final List<RootChangedListener> myListeners = new CopyOnWriteArrayList<>();
  /**
   * Keyed by action type key. Each click appends, so clicking twice on the same folder stores it
   * twice.
   */
  private final MultiMap<String, WebServerConfig.RemotePath> myActionPaths = new MultiMap<>();
  private final JButton myRootButton;
  private Deployable myServer;
  private RemoteConnection myConnection;
  /**
   * Set by initialize to the last TempDeploymentPathMapping among the server's mappings.
   */
  private DeploymentPathMapping myTempMapping;
  private String myRootPath;

  public ServerTreeForm() {
    myRootPanel.add(myButtons, BorderLayout.NORTH);
    myRootPanel.add(new JScrollPane(myTree), BorderLayout.CENTER);
    // Hidden by initialize when the caller does not pick the project root here.
    myRootButton = addButton("projectRoot", path -> {
      myRootPath = path.path;
      fireRootChanged();
    });
    for (ActionTypeDescription.Remote type : ChooseRemotePathStep.REMOTE_ACTION_TYPE_DESCRIPTIONS) {
      addButton(type.key, path -> myActionPaths.putValues(type.key, List.of(path)));
    }
    myTree.addTreeSelectionListener(e -> {
      // A folder's subfolders are listed when it is first selected.
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
      // A folder with no subfolders looks unvisited, so it is listed again on every selection.
      // Listeners fire on every selection, not only when the root changes.
      if (node.getChildCount() == 0 && addChildren(node)) ((DefaultTreeModel)myTree.getModel()).nodeStructureChanged(node);
      fireRootChanged();
    });
  }

  private JButton addButton(String text, Consumer<WebServerConfig.RemotePath> onSelected) {
    JButton button = new JButton(text);
    button.addActionListener(e -> {
      WebServerConfig.RemotePath path = getSelectedPath();
      if (path != null) onSelected.accept(path);
    });
    myButtons.add(button);
    return button;
  }

  /**
   * Returns whether at least one subfolder was added; files are skipped. A listing failure is
   * rethrown unchecked so it can pass through the listener lambda.
   */
  private static boolean addChildren(DefaultMutableTreeNode node) {
    try {
      for (FileObject child : ((FileObject)node.getUserObject()).getChildren()) {
        if (child.isFolder()) node.add(new DefaultMutableTreeNode(child));
      }
      return node.getChildCount() > 0;
    }
    catch (FileSystemException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void fireRootChanged() {
    for (RootChangedListener listener : myListeners) listener.rootChanged();
  }

  public JComponent $$$getRootComponent$$$() {
    return myRootPanel;
  }

  public void addStateChangedListener(@NotNull RootChangedListener listener) {
    myListeners.add(listener);
  }

  /** Connects to the server and shows its folders; the temporary mapping in config follows the chosen root. */
  public void initialize(@NotNull WebServerConfig server, boolean chooseProjectRoot, @NotNull PublishConfig config,
                         @Nullable WebServerConfig.RemotePath initialPath) {
    myRootButton.setVisible(chooseProjectRoot);
    // When several temporary mappings exist, the last one wins.
    for (DeploymentPathMapping mapping : config.getPathMappings(server.getId())) {
      if (mapping instanceof ChooseRemotePathStep.TempDeploymentPathMapping) myTempMapping = mapping;
    }
    // Reset on every call, so a root picked for an earlier server does not carry over.
    myRootPath = initialPath == null ? null : initialPath.path;
    // Shown again, possibly for another server.
    dispose();
    myServer = Deployable.create(server, null);
    try {
      myConnection = RemoteConnection.open(myServer);
      // The root node holds the server's "/" turned into a full path. Its first level is loaded at
      // once so the tree opens with folders showing.
      DefaultMutableTreeNode root = new DefaultMutableTreeNode(myConnection.resolve(new WebServerConfig.RemotePath(server.getFullPath("/"))));
      addChildren(root);
      myTree.setModel(new DefaultTreeModel(root));
    }
    catch (FileSystemException e) {
      throw new UncheckedIOException(e);
    }
  }

  public @Nullable String getProjectRootPath() {
    return myRootPath;
  }

  public @Nullable WebServerConfig.RemotePath getSelectedPath() {
    TreePath path = myTree.getSelectionPath();
    // Turns the node's FileObject back into a remote path through the Deployable; null when
    // nothing is selected.
    return path == null ? null
                        : myServer.getRemotePath((FileObject)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject());
  }

  /** The project root; without an explicit one, the selected path becomes the root. Its temporary mapping follows it. */
  public @NotNull String getProjectRootPathOrCommitSelectedPath() {
    // An empty root counts as unset. Precondition: a root was set or a node is selected, and
    // initialize found a temporary mapping.
    if (StringUtil.isEmpty(myRootPath)) myRootPath = getSelectedPath().path;
    myTempMapping.setDeployPath(getMountedServerRelativePath(myRootPath, myServer.computeWebServerConfig()));
    return myRootPath;
  }

  public @NotNull Pair<DeploymentPathMapping, WebServerConfig> getTempMapping() {
    return Pair.create(myTempMapping, myServer.computeWebServerConfig());
  }

  public @NotNull MultiMap<String, WebServerConfig.RemotePath> getActionPaths() {
    return myActionPaths;
  }

  /** For a mounted-folder server, the path relative to its mounted folder (as deploy paths are); other servers' paths as they are. */
  public static @NotNull String getMountedServerRelativePath(@NotNull String path, @NotNull WebServerConfig server) {
    // Protocol-based servers already work in server paths, so nothing is cut off.
    if (server.getAccessType().isProtocolBased()) return path;
    String remainder = DeploymentPathUtils.getPathRemainder(server.getFileTransferConfig().getMountedFolder(), path, server.isCaseSensitive());
    // A path outside the mounted folder stays as given. Example: with mounted folder /mnt/site,
    // the path /mnt/site/app becomes /app.
    return remainder == null ? path : "/" + remainder;
  }

  public JComponent getPreferredFocusedComponent() {
    return myTree;
  }

  @Override
  public void dispose() {
    // The field is set to null afterwards, so the dispose call that initialize makes does not
    // close the same connection a second time.
    if (myConnection != null) myConnection.close();
    myConnection = null;
  }
}
