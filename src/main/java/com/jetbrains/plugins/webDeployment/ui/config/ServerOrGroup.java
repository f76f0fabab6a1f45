package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A chosen server (by id, with its name for messages) or group (by name); empty when nothing is chosen. */
@Tag("serverOrGroup")
public class ServerOrGroup {
  private String myName;
  private String myServerId;
  private boolean myGroup;

  public ServerOrGroup() {
  }

  @Attribute("name")
  @Nullable
  public String getName() {
    return myName;
  }

  public void setName(@Nullable String name) {
    myName = name;
  }

  /** Null for a group. */
  @Attribute("serverId")
  @Nullable
  public String getServerId() {
    return myServerId;
  }

  public void setServerId(@Nullable String serverId) {
    myServerId = serverId;
  }

  @Attribute("group")
  public boolean isGroup() {
    return myGroup;
  }

  public void setGroup(boolean group) {
    myGroup = group;
  }

  /**
   * Back to the empty state that means nothing is chosen: no name, no server id, not a group.
   */
  public void clean() {
    myName = null;
    myServerId = null;
    myGroup = false;
  }

  /**
   * Takes all three fields, so this then stands for exactly the same choice as other.
   */
  public void copy(@NotNull ServerOrGroup other) {
    myName = other.myName;
    myServerId = other.myServerId;
    myGroup = other.myGroup;
  }
}
