package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the new-project wizard collects, step by step, before the project is created.
 */
public class CreateProjectModel {
  public enum Scenario {
    // Local files only, no deployment.
    NoServer,
    // Files in a local or mounted folder that a server serves.
    LocalServer,
    // Files on a server reached by a protocol (FTP, SFTP...): they are downloaded first.
    RemoteServer
  }

  public Scenario scenario;
  // The project's local folder, as chosen by the file chooser step.
  public String localPath;

  // Deployment options of the new project: one config not bound to any project yet.
  private final @NotNull PublishConfig myConfig = new PublishConfig(null);
  private final MultiMap<String, VirtualFile> myLocalActionPaths = new MultiMap<>();
  private final MultiMap<String, WebServerConfig.RemotePath> myRemoteActionPaths = new MultiMap<>();
  private @Nullable WebServerConfig myServer;
  private @Nullable WebServerConfig.RemotePath myServerPath;

  /** The servers that fit the scenario: mounted-folder servers for LocalServer, the others for RemoteServer. */
  public static @NotNull Collection<WebServerConfig> getServers(@NotNull Scenario scenario) {
    throw new UnsupportedOperationException("not written yet");
  }

  public @NotNull PublishConfig getConfig() {
    return myConfig;
  }

  public @NotNull MultiMap<String, VirtualFile> getLocalActionPaths() {
    return myLocalActionPaths;
  }

  public @NotNull MultiMap<String, WebServerConfig.RemotePath> getRemoteActionPaths() {
    return myRemoteActionPaths;
  }

  public WebServerConfig getServer() {
    return myServer;
  }

  /** The project root on the server. */
  public @Nullable WebServerConfig.RemotePath getServerPath() {
    return myServerPath;
  }

  public void setServerPath(@Nullable WebServerConfig.RemotePath path) {
    myServerPath = path;
  }
}
