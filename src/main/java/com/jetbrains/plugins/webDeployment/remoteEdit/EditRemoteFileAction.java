package com.jetbrains.plugins.webDeployment.remoteEdit;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens remote files for editing.
 */
public final class EditRemoteFileAction {
  private EditRemoteFileAction() {
  }

  /**
   * Opens the remote file in an editor, reusing the given connection to load it.
   *
   * @param line     line to put the caret on, null for the start
   * @param onOpened called once the editor is open, may be null
   */
  public static void editRemoteFile(@NotNull Deployable server, @NotNull Project project, @NotNull FileObject file,
                                    @Nullable Integer line, @NotNull RemoteConnection connection, @Nullable Runnable onOpened) {
    throw new UnsupportedOperationException("not written yet");
  }
}
