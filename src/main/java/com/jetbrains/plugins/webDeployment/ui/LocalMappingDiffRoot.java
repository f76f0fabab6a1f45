/*
 * Immutable pair of a local file or folder and the path mapping that places it on the server,
 * built only through create.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;

import org.jetbrains.annotations.NotNull;

/**
 * A local file or folder to compare, with the mapping that gives its remote location.
 */
public final class LocalMappingDiffRoot {
  private final @NotNull VirtualFile myFile;
  private final @NotNull DeploymentPathMapping myMapping;

  /**
   * Private, so create is the only way to build one.
   */
  private LocalMappingDiffRoot(@NotNull VirtualFile file, @NotNull DeploymentPathMapping mapping) {
    myFile = file;
    myMapping = mapping;
  }

  public static @NotNull LocalMappingDiffRoot create(@NotNull VirtualFile file, @NotNull DeploymentPathMapping mapping) {
    // Holds the given file and mapping as they are; nothing is copied or checked beyond the
    // not-null contract.
    return new LocalMappingDiffRoot(file, mapping);
  }

  public @NotNull VirtualFile getFile() {
    return myFile;
  }

  public @NotNull DeploymentPathMapping getMapping() {
    return myMapping;
  }
}
