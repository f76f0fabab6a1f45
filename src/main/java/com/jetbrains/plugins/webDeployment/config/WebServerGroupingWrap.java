package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.WDBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Either a named group of servers or the wrap of one ungrouped server. */
public final class WebServerGroupingWrap {
  private final boolean mySingle;
  // Unused for a single-server wrap, which is named after its server.
  private String myGroupName;
  private final List<WebServerConfig> myServers;
  private final boolean myProjectLevel;
  private final boolean myMayChangeLevel;

  private WebServerGroupingWrap(boolean single, String groupName, @NotNull List<WebServerConfig> servers, boolean projectLevel,
                                boolean mayChangeLevel) {
    mySingle = single;
    myGroupName = groupName;
    myServers = servers;
    myProjectLevel = projectLevel;
    myMayChangeLevel = mayChangeLevel;
  }

  /** A group; the servers are copied into the group's own list, which grows with addServer. */
  @NotNull
  public static WebServerGroupingWrap create(@NotNull String groupName, @NotNull List<WebServerConfig> servers, boolean isProjectLevel,
                                             boolean mayChangeLevel) {
    return new WebServerGroupingWrap(false, groupName, new ArrayList<>(servers), isProjectLevel, mayChangeLevel);
  }

  @NotNull
  public static WebServerGroupingWrap wrap(@NotNull WebServerConfig server) {
    // Its level is read from the server, and its level may always change. The singleton list is
    // fixed: addServer throws UnsupportedOperationException, and so does removing its member.
    return new WebServerGroupingWrap(true, null, Collections.singletonList(server), server.isProjectLevel(), true);
  }

  public boolean isSingleServer() {
    return mySingle;
  }

  @NotNull
  public WebServerConfig getAsSingleServer() {
    // Asserts only run with -ea. Without them, a group returns its first member here, and an empty
    // group throws IndexOutOfBoundsException.
    assert isSingleServer() : "not a single server: " + myGroupName;
    return myServers.get(0);
  }

  @NlsSafe
  @NotNull
  public String getName() {
    // Null names read as "".
    return isSingleServer() ? StringUtil.notNullize(getAsSingleServer().getName()) : StringUtil.notNullize(myGroupName);
  }

  public void setName(@NotNull String name) {
    assert !isSingleServer() : "a single-server wrap is named after its server";
    myGroupName = name;
  }

  /** The live members; a group's list may be changed in place. */
  @NotNull
  public List<WebServerConfig> getServers() {
    return myServers;
  }

  public boolean isProjectLevel() {
    // A single wrap follows its server's current level, so a later setIsProjectLevel on the server
    // shows here.
    return isSingleServer() ? getAsSingleServer().isProjectLevel() : myProjectLevel;
  }

  public boolean mayChangeLevel() {
    return myMayChangeLevel;
  }

  public void addServer(@NotNull WebServerConfig server) {
    myServers.add(server);
  }

  public boolean removeServer(@NotNull WebServerConfig server) {
    return myServers.remove(server);
  }

  /** An independent copy: own list, cloned servers. */
  @NotNull
  public WebServerGroupingWrap copy() {
    List<WebServerConfig> servers = new ArrayList<>(myServers.size());
    for (WebServerConfig server : myServers) {
      servers.add(server.clone());
    }
    // A single copy goes through wrap, so it gets its own singleton list and takes its level from
    // the cloned server.
    return isSingleServer() ? wrap(servers.get(0)) : new WebServerGroupingWrap(false, myGroupName, servers, myProjectLevel, myMayChangeLevel);
  }

  /** Checks every member without connecting: null when all are usable, else the first problem. */
  @Nls
  @Nullable
  public String validateFileTransferFast() {
    if (myServers.isEmpty()) {
      // An empty group is an error, not valid by default.
      return WDBundle.message("validation.group.is.empty");
    }
    for (WebServerConfig server : myServers) {
      String error = server.getFileTransferConfig().validateFast();
      if (error != null) {
        // Only the first failing member is reported. In a group the message names the server; a
        // single wrap's error needs no name.
        return isSingleServer() ? error : WDBundle.message("validation.server.0.1", server.getName(), error);
      }
    }
    return null;
  }
}
