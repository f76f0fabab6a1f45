package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.util.ThrowableComputable;
import com.jetbrains.plugins.webDeployment.config.Deployable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps base revisions: the content a local file had on a server when they were last in sync, the
 * common ancestor for a later merge.
 */
public interface DeploymentRevisionTracker {
  /**
   * Records nothing, for transfers (such as creating remote items) that need no base revisions.
   */
  DeploymentRevisionTracker DEAF = new DeploymentRevisionTracker() {
    @Override
    public void putBaseRevision(@NotNull String localPath, @NotNull Deployable server,
                                @NotNull ThrowableComputable<Revision, IOException> revisionFactory) {
    }

    @Override
    public @Nullable Revision getBaseRevision(@NotNull String localPath, @NotNull Deployable server) {
      return null;
    }
  };

  /**
   * The factory is called only by trackers that keep revisions, so a deaf one loads no content.
   */
  void putBaseRevision(@NotNull String localPath, @NotNull Deployable server,
                       @NotNull ThrowableComputable<Revision, IOException> revisionFactory) throws IOException;

  /**
   * Null when nothing is recorded for this path and server; DEAF always returns null.
   */
  @Nullable Revision getBaseRevision(@NotNull String localPath, @NotNull Deployable server);

  /**
   * The file's timestamp and content at the last sync. The content array is kept as given.
   */
  final class Revision {
    public final long timestamp;
    public final byte @NotNull [] content;

    public Revision(long timestamp, byte @NotNull [] content) {
      this.timestamp = timestamp;
      this.content = content;
    }
  }
}
