package com.jetbrains.plugins.webDeployment.conflicts;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.FileTransferUtil;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;

/**
 * Tells the user in the editor when a deployed copy of an open file has changed on the server
 * (project service).
 */
public final class RemoteChangeNotifier {
  public static @NotNull RemoteChangeNotifier getInstance(@NotNull Project project) {
    return project.getService(RemoteChangeNotifier.class);
  }

  /**
   * Whether the file still has the revision's content, i.e. nobody changed it since that sync.
   */
  public static boolean isFileEqualToRevision(@NotNull FileObject file, @NotNull DeploymentRevisionTracker.Revision revision,
                                              @NotNull ExecutionContext context) throws IOException {
    return Arrays.equals(FileTransferUtil.getContent(file, context.getProgressIndicator()), revision.content);
  }

  public void updateNotifications(@NotNull VirtualFile file, @NotNull PublishConfig config, @NotNull Deployable server) {
    throw new UnsupportedOperationException("not written yet");
  }

  public void projectOpened(@NotNull Project project) {
    throw new UnsupportedOperationException("not written yet");
  }
}
