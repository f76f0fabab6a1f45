package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides whether a transfer should leave a changed target file as it is.
 */
public interface IgnoreOverwritingStrategy {
  /**
   * True leaves the local target as it is. Unlike the remote case, there is no "no decision"
   * answer.
   */
  boolean ignoreLocalOverwriting(@NotNull FileObject target);

  /**
   * Null means no decision: the caller decides by its own rules.
   */
  @Nullable Boolean ignoreRemoteOverwriting(@NotNull FileObject target);
}
