/*
 * Drives the Remote Host tool window's server tree for a mounted-folder server. The tests cover
 * the window appearing only once a server exists, folders listed before files, copying node paths,
 * cut, copy and paste, uploading into a selected folder, and drops of remote and local items. Most
 * tests call open() to build a fixed folder layout and find the tree. select() asks the tree to
 * refresh and select paths, then pumps the Swing queue until the selection settles. awaitBalloon
 * waits for the notification titled with the server name, which each transfer here shows when
 * done.
 */
package com.jetbrains.plugins.webDeployment.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.intellij.ide.DataManager;
import com.intellij.ide.PsiCopyPasteManager;
import com.intellij.ide.dnd.DnDAction;
import com.intellij.ide.dnd.DnDEventImpl;
import com.intellij.ide.dnd.DnDSource;
import com.intellij.ide.dnd.DnDTarget;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.jetbrains.plugins.webDeployment.TestSupport;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteHostTest {
  @TempDir Path dir;
  /**
   * Assigned by open() or by the test itself; close() disposes it after each test, so every test
   * must set it.
   */
  Project project;
  Path remote;

  @AfterEach
  void close() {
    Disposer.dispose(project);
  }

  /** A project with a mounted server over a folder holding a/x.txt, a/y.txt, a/sub/ and b/; its Remote Host tree. */
  ServerTree open() throws Exception {
    remote = Files.createDirectories(dir.resolve("remote"));
    Files.createDirectories(remote.resolve("a/sub"));
    Files.createDirectories(remote.resolve("b"));
    Files.writeString(remote.resolve("a/x.txt"), "x");
    Files.writeString(remote.resolve("a/y.txt"), "y");
    project = TestSupport.openProject(Files.createDirectories(dir.resolve("project")));
    TestSupport.addMountedServer(project, "srv", remote);
    // The tree is found by class inside the tool window's component hierarchy.
    return TestSupport.find(ToolWindowManager.getInstance(project).getToolWindow("Remote Host").getComponent(), ServerTree.class);
  }

  void select(ServerTree tree, String... paths) throws Exception {
    // Paths are resolved under remote, so callers pass relative paths such as "a/x.txt".
    tree.refreshAndSelect(Arrays.stream(paths).map(p -> new WebServerConfig.RemotePath(remote.resolve(p).toString())).toList());
    // Two empty invokeAndWait calls drain the event queue twice, letting the refresh and the
    // selection queued after it run before the count is checked.
    SwingUtilities.invokeAndWait(() -> {});
    SwingUtilities.invokeAndWait(() -> {});
    assertEquals(paths.length, tree.getSelectedNodes().length);
  }

  static void awaitBalloon() throws InterruptedException {
    // Polls up to 200 times at 50 ms intervals, about 10 seconds in all.
    for (int i = 0; i < 200; i++) {
      // removeIf both detects and removes the balloon, so a later call waits for a new
      // notification instead of matching this one.
      if (Notification.getShown().removeIf(n -> "srv".equals(n.getTitle()))) return;
      Thread.sleep(50);
    }
    fail("no balloon");
  }

  PsiElement psi(Path path) {
    VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(path);
    // Only the project and virtual file are overridden; the tests pass this item as a pasted or
    // dropped local file.
    return new PsiFileSystemItem() {
      public Project getProject() { return project; }
      public VirtualFile getVirtualFile() { return file; }
    };
  }

  @Test
  void windowAppliesOnlyWithServersAndShowsTheirFiles() throws Exception {
    project = TestSupport.openProject(Files.createDirectories(dir.resolve("empty")));
    // A project with no servers gets no Remote Host window.
    assertNull(ToolWindowManager.getInstance(project).getToolWindow("Remote Host"));
    Path folder = Files.createDirectories(dir.resolve("r"));
    Files.createDirectories(folder.resolve("z"));
    Files.writeString(folder.resolve("a.txt"), "");
    TestSupport.addMountedServer(project, "srv", folder);
    ServerTree tree = TestSupport.find(WebServerToolWindowFactory.getWebServerToolWindow(project).getComponent(), ServerTree.class);
    Object root = tree.getModel().getRoot();
    // The root node's path is the mounted folder itself.
    assertEquals(folder.toString(), ((ServerTreeNode)root).getPath());
    // Folders first.
    assertEquals("z", tree.getModel().getChild(root, 0).toString());
    assertEquals("a.txt", tree.getModel().getChild(root, 1).toString());
  }

  @Test
  void copyPathsOfOneAndSeveralNodes() throws Exception {
    ServerTree tree = open();
    ActionManager manager = ActionManager.getInstance();
    select(tree, "a/x.txt");
    DataContext context = DataManager.getInstance().getDataContext(tree);
    manager.performAction(manager.getAction("WebDeployment.CopyServerPaths"), new AnActionEvent(context, "RemoteHostPopup", true));
    // With one node selected the clipboard holds that node's full path alone.
    assertEquals(remote.resolve("a/x.txt").toString(), CopyPasteManager.getInstance().getContents().getTransferData(DataFlavor.stringFlavor));
    select(tree, "a", "b");
    ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(context);
    manager.performAction(manager.getAction("WebDeployment.CopyServerPaths"), new AnActionEvent(context, "RemoteHostPopup", true));
    // With several nodes the paths are joined by newlines in node order.
    assertEquals(nodes[0].getPath() + "\n" + nodes[1].getPath(),
                 CopyPasteManager.getInstance().getContents().getTransferData(DataFlavor.stringFlavor));
    // The action also works from a plain map context holding a WebDAV deployable and a single
    // node, copying just that node's path.
    WebServerConfig webdav = new WebServerConfig();
    webdav.getFileTransferConfig().setAccessType(AccessType.WEBDAV);
    Map<String, Object> data = Map.of(WebDeploymentDataKeys.DEPLOYABLE.getName(), Deployable.create(webdav, project),
                                      WebDeploymentDataKeys.SERVER_NODES.getName(), new ServerTreeNode[]{nodes[1]});
    manager.performAction(manager.getAction("WebDeployment.CopyServerPaths"), new AnActionEvent(data::get, "RemoteHostPopup", true));
    assertEquals(nodes[1].getPath(), CopyPasteManager.getInstance().getContents().getTransferData(DataFlavor.stringFlavor));
  }

  @Test
  void cutCopyAndPaste() throws Exception {
    ServerTree tree = open();
    DataContext context = DataManager.getInstance().getDataContext(tree);
    select(tree, "a/x.txt");
    PlatformDataKeys.COPY_PROVIDER.getData(context).performCopy(context);
    select(tree, "b");
    // Paste into folder b is enabled once a remote file has been copied.
    assertTrue(PlatformDataKeys.PASTE_PROVIDER.getData(context).isPasteEnabled(context));
    PlatformDataKeys.PASTE_PROVIDER.getData(context).performPaste(context);
    awaitBalloon();
    assertEquals("x", Files.readString(remote.resolve("b/x.txt")));
    // The tree is re-read and selects what was pasted.
    for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> {});
    assertEquals(remote.resolve("b/x.txt").toString(), tree.getSelectedNodes()[0].getPath());
    // A copy leaves the source in place, while the cut below removes it.
    assertTrue(Files.exists(remote.resolve("a/x.txt")));

    select(tree, "a/y.txt");
    PlatformDataKeys.CUT_PROVIDER.getData(context).performCut(context);
    select(tree, "b");
    PlatformDataKeys.PASTE_PROVIDER.getData(context).performPaste(context);
    awaitBalloon();
    assertTrue(Files.exists(remote.resolve("b/y.txt")));
    assertFalse(Files.exists(remote.resolve("a/y.txt")));

    Path local = Files.writeString(dir.resolve("project/l.txt"), "l");
    // The true flag puts the local item on the clipboard as a copy, so pasting it into b uploads
    // it and leaves the local file.
    PsiCopyPasteManager.getInstance().setElements(new PsiElement[]{psi(local)}, true);
    select(tree, "b");
    PlatformDataKeys.PASTE_PROVIDER.getData(context).performPaste(context);
    awaitBalloon();
    assertEquals("l", Files.readString(remote.resolve("b/l.txt")));
    assertTrue(Files.exists(local));
  }

  @Test
  void uploadHereRereadsTheTree() throws Exception {
    ServerTree tree = open();
    Files.writeString(Files.createDirectories(dir.resolve("project/b")).resolve("u.txt"), "u");
    // Turning confirmation off lets the upload run without a dialog.
    PublishConfig.getInstance(project).setConfirmBeforeUploading(false);
    select(tree, "b");
    // The remote folder b starts empty, so the child found after the upload must be the uploaded
    // file.
    assertEquals(0, tree.getModel().getChildCount(tree.getSelectedNodes()[0]));
    ActionManager manager = ActionManager.getInstance();
    // Upload with the tree's context targets the selected remote folder, taking the local
    // counterpart project/b.
    manager.performAction(manager.getAction("PublishGroup.Upload"), new AnActionEvent(DataManager.getInstance().getDataContext(tree), "RemoteHostPopup", true));
    // The notification titled "Upload to srv" marks the end of the upload; the tree is then reread
    // on the Swing queue.
    TestSupport.waitFor(() -> Notification.getShown().stream().anyMatch(n -> "Upload to srv".equals(n.getTitle())));
    for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> {});
    assertEquals("u.txt", tree.getModel().getChild(tree.getSelectedNodes()[0], 0).toString());
  }

  /** Drags the second selected node. */
  static Object drag(ServerTree tree, DnDSource source) {
    TreePath[] paths = tree.getSelectionPaths();
    tree.setSelectionPath(paths[1]);
    Object attached = source.startDragging(DnDAction.MOVE, new Point());
    tree.setSelectionPath(paths[0]);
    return attached;
  }

  /** A point on the first selected node. */
  static Point at(ServerTree tree) {
    Rectangle bounds = tree.getPathBounds(tree.getSelectionPath());
    // The 1-pixel offset keeps the point inside the node's bounds rather than on its edge.
    return new Point(bounds.x + 1, bounds.y + 1);
  }

  @Test
  void dropRemoteAndLocalItems() throws Exception {
    ServerTree tree = open();
    DnDTarget target = (DnDTarget)tree.getClientProperty(DnDTarget.class);
    DnDSource source = (DnDSource)tree.getClientProperty(DnDSource.class);
    // The drag takes "a" (the second path) and the target is "a/sub", so the drop would move a
    // folder into its own subfolder and is refused.
    select(tree, "a/sub", "a");
    DnDEventImpl intoItself = new DnDEventImpl(DnDAction.MOVE, drag(tree, source), tree, at(tree));
    target.update(intoItself);
    assertFalse(intoItself.isDropPossible());
    assertEquals("Cannot move a folder into its own subfolder", intoItself.getExpectedDropResult());

    // Here x.txt is dragged onto b, a valid move that removes it from a.
    select(tree, "b", "a/x.txt");
    DnDEventImpl move = new DnDEventImpl(DnDAction.MOVE, drag(tree, source), tree, at(tree));
    target.update(move);
    assertTrue(move.isDropPossible());
    target.drop(move);
    awaitBalloon();
    assertTrue(Files.exists(remote.resolve("b/x.txt")));
    assertFalse(Files.exists(remote.resolve("a/x.txt")));

    Path local = Files.writeString(dir.resolve("project/l.txt"), "l");
    select(tree, "b");
    // Dragging local PSI elements onto the tree means an upload, not a remote move, and the local
    // file stays.
    DnDEventImpl upload = new DnDEventImpl(DnDAction.MOVE, new PsiElement[]{psi(local)}, tree, at(tree));
    target.update(upload);
    assertEquals("Upload selected items here", upload.getExpectedDropResult());
    target.drop(upload);
    awaitBalloon();
    assertEquals("l", Files.readString(remote.resolve("b/l.txt")));
    assertTrue(Files.exists(local));
  }
}
