/*
 * Declares the per-project service that adds, moves, removes and lists deployment servers, each
 * standing alone or in a named group. getInstance fetches the implementation from the project's
 * service container. findServer is built only on getFlattenedServers, so every implementation gets
 * lookup by id without writing it.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The project's view of its own and the global servers, single or grouped. */
public interface GroupedServersConfigManager extends Disposable {
  @NotNull
  static GroupedServersConfigManager getInstance(@NotNull Project project) {
    return project.getService(GroupedServersConfigManager.class);
  }

  void setGroupedServers(@NotNull List<WebServerGroupingWrap> groups);

  void addServer(WebServerConfig newServer);

  void addServerToPredefinedGroup(@NotNull WebServerConfig server, @NlsSafe @NotNull String groupName, boolean mayChangeLevel);

  boolean removeServer(@Nullable String serverId);

  WebServerConfig moveServer(WebServerConfig config);

  boolean hasServers(boolean remoteOnly);

  /** Project groups first; read-only. */
  @NotNull
  List<WebServerGroupingWrap> getGroupedServers();

  /** All servers, grouped ones too, project servers first; read-only. */
  @NotNull
  List<WebServerConfig> getFlattenedServers();

  @Nullable
  default WebServerConfig findServer(@Nullable String serverId) {
    // A null id matches nothing. Otherwise the scan runs in flattened order and returns the first
    // server with an equal id, so a project server listed before a global one with the same id
    // wins.
    if (serverId == null) return null;
    for (WebServerConfig server : getFlattenedServers()) {
      if (serverId.equals(server.getId())) return server;
    }
    return null;
  }
}
