/*
 * Builds the Remote Host panel: a combo of the servers that need transfer, above a tree of the
 * chosen server's remote files. The combo list is rebuilt at construction and on each
 * WEB_SERVER_CONFIGS message; each selection runs showServer. showServer disposes the previous
 * tree's disposable, which closes its connection and removes its clipboard listener, then opens a
 * new connection and builds a tree with popup, drag-and-drop and copy-paste support. getData then
 * serves the project, tree, server, connection, clipboard providers and the selected nodes or
 * their files to actions. myTree and myTreeDisposable are replaced together on each server switch.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.ide.dnd.DnDManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.psi.PsiElement;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.tree.StructureTreeModel;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.MoveCopyPasteSupport;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.MyDnDTarget;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.RemoteMoveProvider;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Content of the Remote Host tool window: a server chooser above the tree of that server's files.
 * It gives the remote actions their data: the tree, its server, connection and selection.
 */
public class WebServerToolWindowPanel extends JPanel implements DataProvider {
  /**
   * One action group serves both the tree's popup and the tool window's gear menu.
   */
  private static final String POPUP_GROUP = "WebDeployment.RemoteHostPopup";
  private final @NotNull Project myProject;
  private final JComboBox<WebServerConfig> myServers = new JComboBox<>();
  /**
   * Null while no server is chosen or the last connection attempt failed; getData then offers only
   * the project.
   */
  private @Nullable ServerTree myTree;
  // Owns what the shown tree holds: its connection and clipboard listener.
  private @Nullable Disposable myTreeDisposable;

  public WebServerToolWindowPanel(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    super(new BorderLayout());
    myProject = project;
    // A fresh label per cell; a null item shows as empty text.
    myServers.setRenderer((list, server, index, selected, focused) -> new JLabel(server == null ? "" : server.getName()));
    // Also runs when resetServers sets the selection, which is why showServer returns early for an
    // unchanged server.
    myServers.addActionListener(e -> showServer((WebServerConfig)myServers.getSelectedItem()));
    add(myServers, BorderLayout.NORTH);
    // Runs before subscribing, so the first server's tree is shown as soon as the panel is built.
    resetServers();
    // Connected with the project as parent, so the subscription ends when the project is disposed.
    ApplicationManager.getApplication().getMessageBus().connect(project)
      .subscribe(WebDeploymentTopics.WEB_SERVER_CONFIGS, this::resetServers);
  }

  /** The gear menu offers the remote tree's actions too. */
  public void installGearActions(@NotNull ToolWindowEx toolWindow) {
    toolWindow.setAdditionalGearActions((DefaultActionGroup)ActionManager.getInstance().getAction(POPUP_GROUP));
  }

  /** Lists the servers with remote files; keeps the shown one while it is listed, else the first; at first, the default. */
  private void resetServers() {
    // Read before the model is replaced, so the shown server can be kept.
    WebServerConfig shown = (WebServerConfig)myServers.getSelectedItem();
    Pair<WebServerGroupingWrap, WebServerConfig> defaultServer = PublishConfig.getInstance(myProject).findDefaultServerOrGroup();
    // Id to keep: the shown server's, else the default's single server, else null. A default that
    // is a group, with no single server, gives null.
    String id = shown != null ? shown.getId() : defaultServer != null && defaultServer.second != null ? defaultServer.second.getId() : null;
    DefaultComboBoxModel<WebServerConfig> model = new DefaultComboBoxModel<>();
    WebServerConfig choice = null;
    for (WebServerConfig server : GroupedServersConfigManager.getInstance(myProject).getFlattenedServers()) {
      // Servers that need no transfer are not listed at all.
      if (!server.needsTransfer()) continue;
      model.addElement(server);
      // Choice starts at the first listed server and moves to the one with the wanted id. E.g. A,
      // B, C with B's id gives B; an id that is null or no longer listed keeps A; an empty list
      // leaves null, which clears the tree.
      if (choice == null || server.getId().equals(id)) choice = server;
    }
    myServers.setModel(model);
    myServers.setSelectedItem(choice);
  }

  private void showServer(@Nullable WebServerConfig config) {
    // The list is reset on any server change; an unchanged server keeps its tree and connection.
    if (myTree != null && myTree.getServer().computeWebServerConfig().equals(config)) return;
    // Closes the old connection and drops the old clipboard listener before anything new is
    // opened.
    if (myTreeDisposable != null) Disposer.dispose(myTreeDisposable);
    // The center holds either the previous tree's scroll pane or an error label.
    Component center = ((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.CENTER);
    if (center != null) remove(center);
    // Cleared before connecting, so a failed connection leaves getData with no tree, server or
    // connection.
    myTree = null;
    if (config != null) {
      // A copy, so edits of the server are seen as a change of it.
      Deployable server = Deployable.create(config, myProject).clone();
      try {
        // A failure here lands in the catch below, before anything is registered, so the new
        // disposable and listeners are never created.
        RemoteConnection connection = RemoteConnection.open(server);
        myTreeDisposable = Disposer.newDisposable();
        // Under the project, so closing the project also closes the connection if the server was
        // never switched.
        Disposer.register(myProject, myTreeDisposable);
        Disposer.register(myTreeDisposable, connection::close);
        ServerTree tree = new ServerTree(myProject, server, connection);
        PopupHandler.installPopupMenu(tree, POPUP_GROUP, "RemoteHostPopup");
        DnDManager.getInstance().registerSource(
          (action, origin) -> new PsiElement[]{RemoteMoveProvider.createPsiElementWithData(tree, true)}, tree);
        DnDManager.getInstance().registerTarget(new MyDnDTarget(tree), tree);
        CopyPasteManager.getInstance().addContentChangedListener(
          new MoveCopyPasteSupport.RemoteHostCopyPasteListener(tree, (StructureTreeModel)tree.getModel()), myTreeDisposable);
        // Assigned last, only once the tree is fully wired.
        myTree = tree;
        add(new JScrollPane(tree), BorderLayout.CENTER);
      }
      catch (FileSystemException e) {
        // The error message takes the tree's place until another server is chosen.
        add(new JLabel(e.getMessage()), BorderLayout.CENTER);
      }
    }
    // Components changed after the panel was shown, so layout and painting are redone.
    revalidate();
    repaint();
  }

  @Override
  public @Nullable Object getData(@NotNull String dataId) {
    if (CommonDataKeys.PROJECT.is(dataId)) return myProject;
    // Read once into a local, so every answer below refers to the same tree.
    ServerTree tree = myTree;
    if (tree == null) return null;
    if (WebDeploymentDataKeys.SERVER_TREE.is(dataId)) return tree;
    if (WebDeploymentDataKeys.DEPLOYABLE.is(dataId)) return tree.getServer();
    if (WebDeploymentDataKeys.REMOTE_CONNECTION.is(dataId)) return tree.getConnection();
    // A new support object per request; the clipboard keys are answered whatever is selected.
    if (PlatformDataKeys.CUT_PROVIDER.is(dataId)) return new MoveCopyPasteSupport().getCutProvider();
    if (PlatformDataKeys.COPY_PROVIDER.is(dataId)) return new MoveCopyPasteSupport().getCopyProvider();
    if (PlatformDataKeys.PASTE_PROVIDER.is(dataId)) return new MoveCopyPasteSupport().getPasteProvider();
    ServerTreeNode[] nodes = tree.getSelectedNodes();
    // With nothing selected, node and file keys give null.
    if (nodes.length == 0) return null;
    if (WebDeploymentDataKeys.SERVER_NODES.is(dataId)) return nodes;
    // Any key not handled above gets null.
    if (!WebDeploymentDataKeys.REMOTE_ITEMS.is(dataId)) return null;
    FileObject[] files = new FileObject[nodes.length];
    try {
      for (int i = 0; i < nodes.length; i++) files[i] = nodes[i].getFile();
    }
    catch (FileSystemException e) {
      // If any node's file cannot be resolved, no array is given, not a partial one.
      return null;
    }
    return files;
  }
}
