package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.NotNull;

/** What path mappings and exclusions resolve remote paths against. */
public interface Mappable {
  @NotNull
  AccessType getAccessType();

  /**
   * Used when remote paths are compared with mapping deploy paths, for example when picking the
   * deepest mapping.
   */
  boolean isCaseSensitive();

  /** The server's root (or mounted folder) joined with a mapping's deploy path. */
  String getFullPath(String relativePath);
}
