package com.jetbrains.plugins.webDeployment.conflicts;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.AutoUploadComponent;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.FileTransferUtil;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;

/**
 * Tells the user in the editor when a deployed copy of an open file has changed on the server
 * (project service).
 */
public final class RemoteChangeNotifier {
  private final @NotNull Project myProject;
  // Files whose deployed copy changed since their base revision: the notification is shown for them.
  private final Set<VirtualFile> myChanged = ConcurrentHashMap.newKeySet();

  public RemoteChangeNotifier(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull RemoteChangeNotifier getInstance(@NotNull Project project) {
    return project.getService(RemoteChangeNotifier.class);
  }

  /**
   * Whether the file still has the revision's content, i.e. nobody changed it since that sync.
   */
  public static boolean isFileEqualToRevision(@NotNull FileObject file, @NotNull DeploymentRevisionTracker.Revision revision,
                                              @NotNull ExecutionContext context) throws IOException {
    // Byte-for-byte over the whole content, which is read fully into memory.
    return Arrays.equals(FileTransferUtil.getContent(file, context.getProgressIndicator()), revision.content);
  }

  /** Compares the deployed copy with the file's base revision and shows or drops the notification. */
  public void updateNotifications(@NotNull VirtualFile file, @NotNull PublishConfig config, @NotNull Deployable server) {
    final DeploymentRevisionTracker.Revision revision = ProjectDeploymentRevisionTracker.getInstance(myProject).getBaseRevision(file.getPath(), server);
    final DeploymentPathMapping mapping =
      config.getNearestMappingForLocal(file.getPath(), false, true, false, server.computeWebServerConfig()).getFirst();
    boolean changed = false;
    // Without a base revision or a mapping nothing can be compared, so changed stays false and any
    // earlier notification is dropped.
    if (revision != null && mapping != null) {
      try {
        final RemoteConnection connection = RemoteConnection.open(server);
        try {
          final FileObject remote = connection.resolve(mapping.mapToDeployPath(file.getPath(), server.computeWebServerConfig()));
          // A remote file that no longer exists is not counted as changed.
          changed = remote.exists() && !Arrays.equals(remote.getContent().getByteArray(), revision.content);
        }
        finally {
          // Closed in finally, so a failed resolve or read does not leave the connection open.
          connection.close();
        }
      }
      catch (IOException ignored) {
        // An unreachable server tells nothing about changes.
      }
    }
    // An IOException also ends here with changed false, so the file leaves the set.
    if (!changed) myChanged.remove(file);
    else if (myChanged.add(file)) {
      DeploymentNotifier.notifyWithBalloon(server.getName(), WDBundle.message("remote.file.0.changed", file.getPath()),
                                           NotificationType.WARNING, null, myProject);
    }
  }

  /** Checks each file as it is opened, and those open already, against the default servers that map it. */
  public void projectOpened(@NotNull Project project) {
    // The connection is disposed with the AutoUploadComponent, which ends the subscription.
    project.getMessageBus().connect(AutoUploadComponent.getInstance(project)).subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
        @Override
        public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
          check(file);
        }
      });
    // Files already open before the subscription get checked too.
    for (VirtualFile file : FileEditorManager.getInstance(project).getOpenFiles()) check(file);
  }

  private void check(@NotNull VirtualFile file) {
    // The deployed copies are read off the UI thread.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      final PublishConfig config = PublishConfig.getInstance(myProject);
      for (WebServerConfig server : config.findValidDefaultTransferableServers()) {
        updateNotifications(file, config, Deployable.create(server, myProject));
      }
    });
  }
}
