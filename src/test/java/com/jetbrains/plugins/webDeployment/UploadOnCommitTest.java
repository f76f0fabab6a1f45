/*
 * Exercises the commit-dialog option that uploads committed files to a server after a successful
 * commit. The server is a mounted folder under a temporary directory. commit builds a handler from
 * the first registered checkin handler factory, with a panel that supplies only the project and
 * the committed files. restoreState loads the options panel from PublishConfig and saveState
 * writes it back. Without the checkbox the chosen server is kept apart from the persisted
 * upload-on-checkin setting; with the checkbox it is persisted. checkinSuccessful starts the
 * upload without waiting for it, so the test polls for the remote file with waitFor.
 */
package com.jetbrains.plugins.webDeployment;

import static com.jetbrains.plugins.webDeployment.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadOnCommitTest {
  @Test
  void chooseServerInCommitDialogThenUpload(@TempDir Path dir) throws Exception {
    Path local = Files.createDirectories(dir.resolve("project/src"));
    Path remote = Files.createDirectories(dir.resolve("remote"));
    Files.writeString(local.resolve("a.txt"), "A");
    Files.writeString(local.resolve("b.txt"), "B");
    Project project = TestSupport.openProject(dir.resolve("project"));
    try {
      WebServerConfig server = TestSupport.addMountedServer(project, "mount", remote);
      PublishConfig config = PublishConfig.getInstance(project);
      // Only src/ is mapped: the committed README.md beside it is not handed on.
      config.getPathMappings(server.getId()).get(0).setLocalPath(local.toString());
      // With src mapped to /src, the committed a.txt should appear at remote/src/a.txt.
      config.getPathMappings(server.getId()).get(0).setDeployPath("/src");
      Path readme = Files.writeString(local.resolveSibling("README.md"), "R");
      // Takes the first extension registered for the checkin handler point.
      CheckinHandlerFactory factory =
        new ExtensionPointName<CheckinHandlerFactory>("com.intellij.checkinHandlerFactory").getExtensionList().get(0);

      // Without the checkbox: only the temporary selection holds the server; the commit uploads there.
      CheckinHandler handler = commit(factory, project, local.resolve("a.txt"), readme);
      UploadCommitOptions options = (UploadCommitOptions)handler.getBeforeCheckinConfigurationPanel();
      options.restoreState();
      // The first combo box found depth-first in the options panel.
      JComboBox<?> combo = find(options.getComponent(), JComboBox.class);
      // Nothing has been chosen yet, so no server is selected.
      assertNull(combo.getSelectedItem());
      combo.setSelectedIndex(1);
      options.saveState();
      // The persisted setting stays off and holds no server id after saving with the checkbox
      // clear.
      assertFalse(config.isPersistUploadOnCheckin());
      assertNull(config.getUploadOnCheckin().getServerId());
      // Emptied so the wait below sees only balloons from this commit.
      Notification.getShown().clear();
      handler.checkinSuccessful();
      // Polls both the uploaded file and a balloon, at most 200 times 50 ms apart (about 10 s),
      // before asserting.
      waitFor(() -> Files.exists(remote.resolve("src/a.txt")) && !Notification.getShown().isEmpty());
      // The first balloon after the upload is of the information type.
      assertEquals(NotificationType.INFORMATION, Notification.getShown().get(0).getType());

      // The next dialog shows the temporary choice; with the checkbox it is persisted and the temporary one cleared.
      handler = commit(factory, project, local.resolve("b.txt"));
      options = (UploadCommitOptions)handler.getBeforeCheckinConfigurationPanel();
      options.restoreState();
      Component component = options.getComponent();
      combo = find(component, JComboBox.class);
      JCheckBox checkBox = find(component, JCheckBox.class);
      // A fresh dialog still shows the earlier choice even though nothing was persisted.
      assertNotNull(combo.getSelectedItem());
      assertFalse(checkBox.isSelected());
      checkBox.setSelected(true);
      options.saveState();
      assertTrue(config.isPersistUploadOnCheckin());
      // With the checkbox on, saveState stores the server's id as the upload-on-checkin server.
      assertEquals(server.getId(), config.getUploadOnCheckin().getServerId());
      handler.checkinSuccessful();
      waitFor(() -> Files.exists(remote.resolve("src/b.txt")));

      // Restoring again reads back the persisted state.
      options.restoreState();
      assertTrue(checkBox.isSelected());
      assertNotNull(combo.getSelectedItem());
      // Turning persistence off leaves no server to show, since the earlier choice was cleared
      // when it was persisted.
      config.setPersistUploadOnCheckin(false);
      options.restoreState();
      assertFalse(checkBox.isSelected());
      assertNull(combo.getSelectedItem());
    }
    finally {
      Disposer.dispose(project);
    }
  }

  private static CheckinHandler commit(CheckinHandlerFactory factory, Project project, Path... files) {
    // Each path is turned into a virtual file; the files were written earlier, so each exists on
    // disk.
    List<VirtualFile> committed = Stream.of(files).map(file -> LocalFileSystem.getInstance().findFileByNioFile(file)).toList();
    // Only the project and the committed files are supplied to the handler.
    return factory.createHandler(new CheckinProjectPanel() {
      @Override
      public Project getProject() {
        return project;
      }

      @Override
      public Collection<VirtualFile> getVirtualFiles() {
        return committed;
      }
    }, new CommitContext());
  }
}
