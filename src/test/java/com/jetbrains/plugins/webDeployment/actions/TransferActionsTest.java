/*
 * Runs the plugin's registered transfer actions end to end. The tests upload and download between
 * a project and a mounted folder, upload to an embedded FTP server on a loopback address, and
 * create folders and files in a remote tree. perform builds an action event from a plain map of
 * data ids, runs the action through ActionManager, and waits for the balloon whose title marks the
 * task's end. create adds what a remote-tree action needs on top of perform: the deployable, an
 * open connection, and the remote folder as the selected item. Message and input dialogs are
 * answered by static hooks, which resetHooks clears after every test.
 */
package com.jetbrains.plugins.webDeployment.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.wm.ToolWindowManager;
import com.jetbrains.plugins.webDeployment.TestSupport;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.FileObject;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TransferActionsTest {
  @AfterEach
  void resetHooks() {
    // The hooks are static, so without clearing they would go on answering dialogs in later tests.
    Messages.setTestDialog(null);
    Messages.setTestInputDialog(null);
  }

  /** Runs a registered action with the data and waits for the balloon its task ends with (null title: no wait). */
  public static Notification perform(String actionId, Map<String, Object> data, String balloonTitle) throws InterruptedException {
    // Balloons of earlier tests (same titles) must not count.
    Notification.getShown().clear();
    ActionManager manager = ActionManager.getInstance();
    // data::get serves as the data context, so any id missing from the map reads as null.
    manager.performAction(manager.getAction(actionId), new AnActionEvent(data::get, "ProjectView", false));
    // A one-element array lets the polling lambda hand back the balloon it found.
    Notification[] found = new Notification[1];
    if (balloonTitle != null) {
      // The assignment inside the condition stores the first balloon with the title; waitFor
      // asserts after about 10 s if none turns up.
      TestSupport.waitFor(() -> (found[0] = Notification.getShown().stream().filter(n -> balloonTitle.equals(n.getTitle())).findFirst().orElse(null)) != null);
    }
    // Null when no title was given, since nothing was waited for.
    return found[0];
  }

  @Test
  void uploadThenDownloadOnMountedServer(@TempDir Path dir) throws Exception {
    Path base = Files.createDirectories(dir.resolve("project"));
    Path remote = Files.createDirectories(dir.resolve("remote"));
    // An empty folder checks that folders with no files are created on the server as well.
    Files.createDirectories(base.resolve("src/empty"));
    Files.createDirectories(base.resolve("src/skip"));
    Files.writeString(base.resolve("src/a.txt"), "AAA");
    Files.writeString(base.resolve("src/skip/c.txt"), "C");
    // Each direction overwrites a longer file with a shorter one.
    Files.writeString(Files.createDirectories(remote.resolve("src")).resolve("a.txt"), "longer");
    Project project = TestSupport.openProject(base);
    try {
      WebServerConfig server = TestSupport.addMountedServer(project, "mount", remote);
      // The local src/skip folder is excluded for this server, so neither direction should carry
      // it.
      PublishConfig.getInstance(project).setExcludedPaths(server.getId(), List.of(new ExcludedPath(base.resolve("src/skip").toString(), true)));
      // Every confirmation is answered yes, which lets the overwrites go ahead.
      Messages.setTestDialog(message -> Messages.YES);
      // The selection handed to the actions is the src folder alone.
      Map<String, Object> data = Map.of("project", project,
                                        "virtualFileArray", new VirtualFile[]{LocalFileSystem.getInstance().findFileByNioFile(base.resolve("src"))});

      perform("PublishGroup.Upload", data, "Upload to mount");
      // "AAA" replaced the six-character "longer" entirely, with no tail of the old content left.
      assertEquals("AAA", Files.readString(remote.resolve("src/a.txt")));
      assertTrue(Files.isDirectory(remote.resolve("src/empty")));
      // The excluded folder and its c.txt stay off the server.
      assertFalse(Files.exists(remote.resolve("src/skip")));
      // The server's console in the File Transfer tool window has the transfer's lines.
      SwingUtilities.invokeAndWait(() -> {});
      // The first console tab is named after the server.
      assertEquals("mount", ToolWindowManager.getInstance(project).getToolWindow("File Transfer").getContentManager().getContents()[0].getDisplayName());

      // Remote now holds a shorter a.txt and a file inside the excluded folder, which the download
      // must not bring back.
      Files.writeString(remote.resolve("src/a.txt"), "A2");
      Files.createDirectories(remote.resolve("src/skip"));
      Files.writeString(remote.resolve("src/skip/d.txt"), "D");
      Files.delete(base.resolve("src/skip/c.txt"));
      perform("PublishGroup.Download", data, "Download from mount");
      assertEquals("A2", Files.readString(base.resolve("src/a.txt")));
      // The exclusion holds for downloads too, so d.txt is not copied into src/skip.
      assertFalse(Files.exists(base.resolve("src/skip/d.txt")));
    }
    finally {
      Disposer.dispose(project);
    }
  }

  @Test
  void uploadOverFtp(@TempDir Path dir) throws Exception {
    Path base = Files.createDirectories(dir.resolve("project/src"));
    Path remote = Files.createDirectories(dir.resolve("remote"));
    Files.writeString(base.resolve("a.txt"), "A");
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    // Port 0 has the system choose a free port; it is read back from the started listener below.
    listener.setPort(0);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("anonymous");
    user.setHomeDirectory(remote.toString());
    // The anonymous user gets the remote folder as its FTP home and write permission, so uploads
    // land under remote.
    user.setAuthorities(List.of(new WritePermission()));
    factory.getUserManager().save(user);
    FtpServer ftp = factory.createServer();
    ftp.start();
    Project project = TestSupport.openProject(base.getParent());
    try {
      // The server is added through the mounted-folder helper for its mapping and default setting,
      // then switched to FTP.
      String id = TestSupport.addMountedServer(project, "ftp", remote).getId();
      FileTransferConfig config = GroupedServersConfigManager.getInstance(project).findServer(id).getFileTransferConfig();
      config.setAccessType(AccessType.FTP);
      config.setHost("127.0.0.1");
      config.setLiteralPort(factory.getListener("default").getPort());
      config.setAnonymous(true);
      Messages.setTestDialog(message -> Messages.YES);
      // The project base is mapped to "/", so src/a.txt is written to src/a.txt under the FTP
      // home.
      perform("PublishGroup.Upload", Map.of("project", project, "virtualFileArray",
                                            new VirtualFile[]{LocalFileSystem.getInstance().findFileByNioFile(base)}),
              "Upload to ftp");
      assertEquals("A", Files.readString(remote.resolve("src/a.txt")));
    }
    finally {
      Disposer.dispose(project);
      // Stopped in finally so the listener is closed even when an assertion fails.
      ftp.stop();
    }
  }

  /** Runs a remote-tree action on the remote folder with the name typed in. */
  static Notification create(String actionId, String name, Project project, RemoteConnection connection, Path folder, String title)
    throws Exception {
    // Every name prompt during the action is answered with the given name.
    Messages.setTestInputDialog(message -> name);
    // The deployable is built from the first flattened server, which in these tests is the single
    // mounted server added by the helper.
    return perform(actionId, Map.of("project", project, "contextComponent", new JPanel(), "isModalContext", false,
                                    "WebDeployment.Deployable", Deployable.create(GroupedServersConfigManager.getInstance(project).getFlattenedServers().get(0), project),
                                    "WebDeployment.RemoteConnection", connection,
                                    "WebDeployment.RemoteItems", new FileObject[]{connection.resolve(new WebServerConfig.RemotePath(folder.toString()))}),
                   title);
  }

  @Test
  void createFolderAndFile(@TempDir Path dir) throws Exception {
    Path remote = Files.createDirectories(dir.resolve("remote"));
    Project project = TestSupport.openProject(Files.createDirectories(dir.resolve("project")));
    // The connection is opened before the try and is closed in its finally, ahead of the project.
    RemoteConnection connection = RemoteConnection.open(Deployable.create(TestSupport.addMountedServer(project, "mount", remote), project));
    try {
      // J8: a folder under the remote folder; a name that is not a direct child fails.
      create("WebDeployment.CreateFolder", "sub", project, connection, remote, "Create New Folder");
      assertTrue(Files.isDirectory(remote.resolve("sub")));
      // A name with a separator gives an error balloon, and no folder "a" is left behind.
      assertEquals(NotificationType.ERROR, create("WebDeployment.CreateFolder", "a/b", project, connection, remote, "Create New Folder").getType());
      assertFalse(Files.exists(remote.resolve("a")));

      // J7: a new file is created and opened; an existing one is only counted; a folder of that name warns.
      create("WebDeployment.CreateFile", "new.txt", project, connection, remote, "Create New File");
      assertTrue(Files.isRegularFile(remote.resolve("new.txt")));
      // Flushes the event queue so opening the new file in an editor has completed.
      SwingUtilities.invokeAndWait(() -> { });
      VirtualFile opened = FileEditorManager.getInstance(project).getOpenFiles()[0];
      assertEquals("new.txt", opened.getName());
      // Saving the opened copy writes it to the server.
      Document document = FileDocumentManager.getInstance().getDocument(opened);
      document.setText("saved");
      FileDocumentManager.getInstance().saveDocument(document);
      // Saving the document writes through to the file in the remote folder.
      assertEquals("saved", Files.readString(remote.resolve("new.txt")));
      // Changing the remote copy directly shows whether the next create leaves an existing file
      // alone.
      Files.writeString(remote.resolve("new.txt"), "kept");
      // The existing file is counted as processed while its content stays "kept".
      assertTrue(create("WebDeployment.CreateFile", "new.txt", project, connection, remote, "Create New File").getContent().contains("Processed: 1"));
      assertEquals("kept", Files.readString(remote.resolve("new.txt")));
      // "sub" already exists as a folder, so creating a file of that name gives a warning.
      assertEquals(NotificationType.WARNING, create("WebDeployment.CreateFile", "sub", project, connection, remote, "Create New File").getType());
    }
    finally {
      connection.close();
      Disposer.dispose(project);
    }
  }
}
