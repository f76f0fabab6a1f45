/*
 * Tests automatic upload against a server mounted on a temporary folder, so each upload shows up
 * as a plain file under that folder. Every test opens a project, adds the server, sets the
 * auto-upload mode through setAutoUpload, then changes or saves files and polls until the expected
 * remote state appears. waitUploaded asks the project's auto-upload listener whether all changes
 * for the server are sent; waitFor polls a condition. The project is disposed in a finally block,
 * so a failed assertion still releases it.
 */
package com.jetbrains.plugins.webDeployment;

import static com.jetbrains.plugins.webDeployment.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.ide.actions.SaveAllAction;
import com.intellij.ide.actions.SaveDocumentAction;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.actions.TransferActionsTest;
import com.jetbrains.plugins.webDeployment.autoupload.AutoUploadAsyncFileListener;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoUploadTest {
  @Test
  void fileEventsReachServer(@TempDir Path dir) throws Exception {
    Path remote = Files.createDirectories(dir.resolve("remote"));
    Project project = TestSupport.openProject(Files.createDirectories(dir.resolve("project")));
    try {
      WebServerConfig server = TestSupport.addMountedServer(project, "auto", remote);
      setAutoUpload(project, PublishConfig.AutoUploadState.ALWAYS);
      VirtualFile base = LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
      VirtualFile folder = base.createChildDirectory(this, "d");
      VirtualFile file = base.createChildData(this, "a.txt");
      // Waits for both the new folder d and the new file a.txt; only the folder is asserted here,
      // the file's content after the save below.
      waitUploaded(project, server);
      assertTrue(Files.isDirectory(remote.resolve("d")));
      save(file, "one");
      waitUploaded(project, server);
      assertEquals("one", Files.readString(remote.resolve("a.txt")));

      // A rename on the local side removes the old name on the server.
      file.rename(this, "b.txt");
      waitUploaded(project, server);
      assertFalse(Files.exists(remote.resolve("a.txt")));
      // A move puts the file under d on the server and removes it from the old place.
      file.move(this, folder);
      waitUploaded(project, server);
      assertEquals("one", Files.readString(remote.resolve("d/b.txt")));
      assertFalse(Files.exists(remote.resolve("b.txt")));

      // A change made outside the IDE is not sent while the option is off.
      file.setBinaryContent("outside".getBytes());
      waitUploaded(project, server);
      assertEquals("one", Files.readString(remote.resolve("d/b.txt")));

      // A muted path is skipped until it is unmuted.
      AutoUploadComponent component = AutoUploadComponent.getInstance(project);
      // The path is muted before folder m exists, so its creation and x.txt both fall under the
      // mute.
      AutoUploadComponent.MuteLock lock = component.mutePaths(List.of(base.getPath() + "/m"));
      VirtualFile muted = base.createChildDirectory(this, "m");
      muted.createChildData(this, "x.txt");
      waitUploaded(project, server);
      assertFalse(Files.exists(remote.resolve("m")));
      component.unmutePaths(lock);
      // The file created after unmuting reaches the server; only y.txt is asserted, not the
      // earlier x.txt.
      muted.createChildData(this, "y.txt");
      waitUploaded(project, server);
      assertTrue(Files.exists(remote.resolve("m/y.txt")));

      // Deleting the local folder deletes the remote folder together with b.txt inside it.
      folder.delete(this);
      waitUploaded(project, server);
      assertFalse(Files.exists(remote.resolve("d")));
    }
    finally {
      Disposer.dispose(project);
    }
  }

  @Test
  void uploadOnExplicitSave(@TempDir Path dir) throws Exception {
    Path remote = Files.createDirectories(dir.resolve("remote"));
    Path local = Files.createDirectories(dir.resolve("project"));
    // s.txt exists before the project opens, so only its later edit is a change to upload.
    Files.writeString(local.resolve("s.txt"), "old");
    Project project = TestSupport.openProject(local);
    try {
      TestSupport.addMountedServer(project, "onSave", remote);
      // In this mode neither a new file nor a direct saveDocument call is uploaded; both asserts
      // below expect nothing on the server.
      setAutoUpload(project, PublishConfig.AutoUploadState.ON_EXPLICIT_SAVE);
      VirtualFile base = LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
      VirtualFile created = base.createChildData(this, "new.txt");
      Document document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath(local.resolve("s.txt").toString()));
      document.setText("one");
      FileDocumentManager.getInstance().saveDocument(document);
      assertFalse(Files.exists(remote.resolve("new.txt")));
      assertFalse(Files.exists(remote.resolve("s.txt")));

      // Save All, with no editor, uploads both the edited s.txt and the created new.txt.
      perform(new SaveAllAction(), project, null);
      waitFor(() -> Files.exists(remote.resolve("s.txt")) && Files.exists(remote.resolve("new.txt")));
      assertEquals("one", Files.readString(remote.resolve("s.txt")));

      document.setText("two");
      perform(new SaveDocumentAction(), project, () -> document);
      // read gives the empty string while the file is missing or unreadable, so the wait keeps
      // polling instead of throwing.
      waitFor(() -> read(remote.resolve("s.txt")).equals("two"));

      // A save made while the check for an earlier save still runs is uploaded too.
      CountDownLatch started = new CountDownLatch(1);
      // The postponer signals that a check has started, then parks for 500_000_000 ns (half a
      // second), holding the first save's upload in its check.
      UploadPostponer.EP_NAME.getExtensionList().add(new UploadPostponer() {
        public String getPresentableName() {
          return "slow";
        }

        public void waitForRelatedChanges(ProgressIndicator indicator, Project p) {
          started.countDown();
          LockSupport.parkNanos(500_000_000);
        }
      });
      perform(new SaveDocumentAction(), project, () -> document);
      // Waiting for the latch makes the second save happen while the first save's check is still
      // parked.
      started.await();
      Document other = FileDocumentManager.getInstance().getDocument(created);
      other.setText("new");
      perform(new SaveDocumentAction(), project, () -> other);
      waitFor(() -> read(remote.resolve("new.txt")).equals("new"));
      UploadPostponer.EP_NAME.getExtensionList().clear();
    }
    finally {
      Disposer.dispose(project);
    }
  }

  @Test
  void listenerFollowsOptionsAndServers(@TempDir Path dir) throws Exception {
    Path remote = Files.createDirectories(dir.resolve("remote"));
    Project project = TestSupport.openProject(Files.createDirectories(dir.resolve("project")));
    try {
      AutoUploadComponent component = AutoUploadComponent.getInstance(project);
      setAutoUpload(project, PublishConfig.AutoUploadState.ALWAYS);
      // With ALWAYS set but no server added yet there is no listener.
      assertNull(component.getListener(), "no default server");
      WebServerConfig server = TestSupport.addMountedServer(project, "main", remote);
      AutoUploadAsyncFileListener listener = component.getListener();
      // Under ALWAYS the listener does not wait for Save All; under ON_EXPLICIT_SAVE the same
      // instance is kept and switches to true.
      assertFalse(listener.isUploadOnSaveAll());
      setAutoUpload(project, PublishConfig.AutoUploadState.ON_EXPLICIT_SAVE);
      assertSame(listener, component.getListener());
      assertTrue(listener.isUploadOnSaveAll());
      // NEVER drops the listener; setting ALWAYS again creates one.
      setAutoUpload(project, PublishConfig.AutoUploadState.NEVER);
      assertNull(component.getListener());

      setAutoUpload(project, PublishConfig.AutoUploadState.ALWAYS);
      assertNotNull(component.getListener());
      GroupedServersConfigManager.getInstance(project).removeServer(server.getId());
      assertNull(component.getListener(), "default server removed");
      // A server whose mounted folder is the empty path gives no listener.
      TestSupport.addMountedServer(project, "invalid", Path.of(""));
      assertNull(component.getListener(), "default server without its folder");
    }
    finally {
      Disposer.dispose(project);
    }
  }

  @Test
  void remoteChangeNoticeWhenFileOpens(@TempDir Path dir) throws Exception {
    Path remote = Files.createDirectories(dir.resolve("remote"));
    Path local = Files.createDirectories(dir.resolve("project"));
    // Each local file's content is its own name, so page.txt holds "page.txt" until it is
    // overwritten.
    for (String name : List.of("page.txt", "same.txt")) Files.writeString(local.resolve(name), name);
    Project project = TestSupport.openProject(local);
    try {
      TestSupport.addMountedServer(project, "notes", remote);
      PublishConfig.State state = PublishConfig.getInstance(project).getState();
      // CHECK_CONTENT turns on the remote-change check, and confirmBeforeUploading false lets the
      // upload run without a dialog.
      state.promptOnRemoteOverwrite = PublishConfig.PromptOnRemoteOverwrite.CHECK_CONTENT;
      state.confirmBeforeUploading = false;
      PublishConfig.getInstance(project).loadState(state);
      TransferActionsTest.perform("PublishGroup.Upload", Map.of("project", project, "virtualFileArray",
                                                                new VirtualFile[]{LocalFileSystem.getInstance().findFileByNioFile(local)}), "Upload to notes");
      // new.txt was never uploaded, so it has no base revision.
      for (Path file : List.of(remote.resolve("page.txt"), remote.resolve("new.txt"), local.resolve("new.txt"))) Files.writeString(file, "changed");
      // Clears earlier notifications so only those from opening the files are counted.
      Notification.getShown().clear();
      // same.txt is unchanged on both sides and new.txt has no base revision, so only page.txt,
      // changed on the server after its upload, should raise a notice.
      for (String name : List.of("same.txt", "new.txt", "page.txt")) {
        FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByNioFile(local.resolve(name)), true);
      }
      waitFor(() -> !Notification.getShown().isEmpty());
      // After the first notice a further 300 ms gives any notices for the other files time to
      // appear before the list is compared.
      Thread.sleep(300);
      assertEquals(List.of("The deployed copy of " + local.resolve("page.txt") + " was changed on the server"),
                   Notification.getShown().stream().map(Notification::getContent).toList());
    }
    finally {
      Disposer.dispose(project);
    }
  }

  /**
   * The state is read, changed and fed back through loadState so the auto-upload component reacts
   * to the new mode.
   */
  private static void setAutoUpload(Project project, PublishConfig.AutoUploadState autoUpload) {
    PublishConfig config = PublishConfig.getInstance(project);
    PublishConfig.State state = config.getState();
    state.autoUploadState = autoUpload;
    config.loadState(state);
  }

  private static void save(VirtualFile file, String text) {
    Document document = FileDocumentManager.getInstance().getDocument(file);
    document.setText(text);
    FileDocumentManager.getInstance().saveDocument(document);
  }

  private static void perform(AnAction action, Project project, Editor editor) {
    ActionManager.getInstance().performAction(action, new AnActionEvent(
      id -> CommonDataKeys.PROJECT.is(id) ? project : CommonDataKeys.EDITOR.is(id) ? editor : null, "MainMenu", false));
  }

  private static String read(Path path) {
    try {
      return Files.readString(path);
    }
    catch (Exception e) {
      return "";
    }
  }

  /**
   * Polls the current listener for the server's id; it is looked up on every poll, so it must
   * exist while the wait runs.
   */
  private static void waitUploaded(Project project, WebServerConfig server) throws InterruptedException {
    waitFor(() -> AutoUploadComponent.getInstance(project).getListener().allChangedFilesAreUploaded(server.getId()));
  }
}
