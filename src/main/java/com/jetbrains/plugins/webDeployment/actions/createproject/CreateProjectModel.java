package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManagerImpl;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the new-project wizard collects, step by step, before the project is created. */
public class CreateProjectModel {
  public enum Scenario {
    // Local files only, no deployment.
    NoServer,
    // Local files that a server serves where they are.
    LocalServer,
    // Files on a server: they are downloaded first.
    RemoteServer
  }

  /**
   * Matches the scenario combo's first item.
   */
  public Scenario scenario = Scenario.NoServer;
  // The project's local folder.
  public String localPath;
  // Where the project root is served, as ChooseWebPathStep sets it.
  public String webPath;

  // Deployment options of the new project, not bound to any project yet.
  private final @NotNull PublishConfig myConfig = new PublishConfig(null);
  /**
   * Marked local folders, keyed by mark type.
   */
  private final MultiMap<String, VirtualFile> myLocalActionPaths = new MultiMap<>();
  /**
   * Marked remote folders as the server tree gives them, keyed by mark type.
   */
  private final MultiMap<String, WebServerConfig.RemotePath> myRemoteActionPaths = new MultiMap<>();
  // The project the wizard was started from: it holds the servers' exclusions.
  private final @Nullable Project myProject;
  /**
   * Null until a server step commits; in the NoServer scenario it stays null.
   */
  private WebServerConfig myServer;
  private @Nullable WebServerConfig.RemotePath myServerPath;

  public CreateProjectModel(@Nullable Project project) {
    myProject = project;
  }

  /** The servers that fit the scenario: in-place servers for LocalServer, those that transfer files for RemoteServer. */
  public static @NotNull Collection<WebServerConfig> getServers(@NotNull Scenario scenario) {
    // Queried anew on each call, so the list can differ between steps. NoServer yields the
    // in-place servers, but no step asks for it.
    return GroupedServersConfigManagerImpl.getServersFromAllOpenProjects(false).stream()
      .filter(server -> server.needsTransfer() == (scenario == Scenario.RemoteServer)).toList();
  }

  public @NotNull PublishConfig getConfig() {
    // The live config: steps change it in place.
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

  public void setServer(@NotNull WebServerConfig server) {
    myServer = server;
    // The server's exclusions as the starting project has them; ChooseRemotePathStep makes local ones of them.
    if (myProject != null) {
      // Without a starting project the config keeps whatever exclusions it had for that server.
      myConfig.setExcludedPaths(server.getId(), PublishConfig.getInstance(myProject).getExcludedPaths(server.getId()));
    }
  }

  public @Nullable WebServerConfig.RemotePath getServerPath() {
    return myServerPath;
  }

  public void setServerPath(@Nullable WebServerConfig.RemotePath path) {
    myServerPath = path;
  }
}
