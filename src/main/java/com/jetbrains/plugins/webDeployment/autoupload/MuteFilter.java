package com.jetbrains.plugins.webDeployment.autoupload;

import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Selects the local paths to mute: each given path and everything below it.
 */
public final class MuteFilter {
  private final @NotNull List<String> myPaths;

  public MuteFilter(@NotNull Collection<String> paths) {
    // Copied, so later changes to the caller's collection do not affect the filter. List.copyOf
    // rejects null elements.
    myPaths = List.copyOf(paths);
  }

  /**
   * An empty filter mutes nothing.
   */
  public boolean accepts(@NotNull String path) {
    for (String muted : myPaths) {
      // Local paths: compared case-sensitively, as the VFS reports them.
      if (DeploymentPathUtils.getPathRemainder(muted, path, true) != null) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "MuteFilter" + myPaths;
  }
}
