package com.jetbrains.plugins.webDeployment.autoupload;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Uploads changed local files to one server; the file listener keeps one per default server.
 */
public class AutoUploader {
  private final @NotNull Project myProject;
  private final @NotNull WebServerConfig myServer;
  private volatile @NotNull PublishConfig myConfig;

  public AutoUploader(@NotNull Project project, @NotNull PublishConfig config, @NotNull WebServerConfig server) {
    myProject = project;
    myConfig = config;
    myServer = server;
  }

  public @NotNull WebServerConfig getServer() {
    return myServer;
  }

  public void setConfig(@NotNull PublishConfig config) {
    myConfig = config;
  }

  /** Cancels queued and running uploads. */
  public void stopUpload() {
    throw new UnsupportedOperationException("not written yet");
  }

  /** True when nothing is queued or running. */
  public boolean isNotUploading() {
    throw new UnsupportedOperationException("not written yet");
  }

  public void onFileModified(@NotNull String path) {
    throw new UnsupportedOperationException("not written yet");
  }

  /** @param onDone run after the upload ends; null when nobody waits for it */
  public void onCreate(@NotNull String path, boolean isDirectory, boolean isFromRefresh, @Nullable Runnable onDone) {
    throw new UnsupportedOperationException("not written yet");
  }

  /** @param onDone run after the remote delete ends; null when nobody waits for it */
  public void onDelete(@NotNull String path, boolean isDirectory, @Nullable Runnable onDone) {
    throw new UnsupportedOperationException("not written yet");
  }

  /** A rename; a muted side is treated as absent, so the rename becomes a one-sided create or delete. */
  public void handlePropertyChangeEvent(boolean sourceMuted, boolean targetMuted,
                                        @NotNull String oldPath, @NotNull String newPath, boolean isDirectory) {
    throw new UnsupportedOperationException("not written yet");
  }

  /** A move; muted sides are treated as in {@link #handlePropertyChangeEvent}. */
  public void handleFileMovedEvent(boolean sourceMuted, boolean targetMuted,
                                   @NotNull String oldPath, @NotNull String newPath, boolean isDirectory) {
    throw new UnsupportedOperationException("not written yet");
  }
}
