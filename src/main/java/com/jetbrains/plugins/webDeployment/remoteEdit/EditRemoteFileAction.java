package com.jetbrains.plugins.webDeployment.remoteEdit;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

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
    // The remote file is edited through a local copy in a temporary folder.
    final VirtualFile local;
    // The whole remote file is read before any editor opens; a read failure shows a balloon and
    // opens nothing.
    try (InputStream in = file.getContent().getInputStream()) {
      // A fresh temporary folder per call keeps two files with the same base name apart, and
      // keeping the remote name lets the editor pick the file type.
      final Path copy = Files.createTempDirectory("remote").resolve(file.getName().getBaseName());
      Files.copy(in, copy);
      local = LocalFileSystem.getInstance().findFileByNioFile(copy);
    }
    catch (IOException e) {
      DeploymentNotifier.notifyWithBalloon(server.getName(), String.valueOf(e.getMessage()), NotificationType.ERROR, null, project);
      return;
    }
    // Saving the copy writes it back to the server, over a connection of its own.
    final WebServerConfig.RemotePath remotePath = server.getRemotePath(file);
    final VirtualFileListener listener = new VirtualFileListener() {
      @Override
      public void contentsChanged(VirtualFileEvent event) {
        // The listener sees changes of every local file; only this copy's are uploaded.
        if (!local.equals(event.getFile())) return;
        RemoteConnection saving = null;
        try {
          // A connection per save, closed in finally even when the write fails, so saving does not
          // depend on the caller's connection staying open.
          saving = RemoteConnection.open(server);
          try (OutputStream out = saving.resolve(remotePath).getContent().getOutputStream()) {
            // The whole content is written, replacing the remote file.
            out.write(local.contentsToByteArray());
          }
        }
        catch (IOException e) {
          DeploymentNotifier.notifyWithBalloon(server.getName(), String.valueOf(e.getMessage()), NotificationType.ERROR, null, project);
        }
        finally {
          if (saving != null) saving.close();
        }
      }
    };
    LocalFileSystem.getInstance().addVirtualFileListener(listener);
    // The listener lives until the project is disposed, not until the editor is closed.
    Disposer.register(project, () -> LocalFileSystem.getInstance().removeVirtualFileListener(listener));
    FileEditorManager.getInstance(project).openFile(local, true);
    if (onOpened != null) onOpened.run();
  }
}
