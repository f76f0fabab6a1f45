package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.util.ThrowableComputable;
import com.jetbrains.plugins.webDeployment.config.Deployable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps base revisions in memory, per server and local path.
 */
public abstract class DeploymentRevisionTrackerBase implements DeploymentRevisionTracker {
  /**
   * Larger files get no base revision, so memory holds at most this many bytes per file.
   */
  public static final int MAX_FILE_SIZE = 1024 * 1024;

  /**
   * One map per server and one entry per local path. Deployable's equality decides which servers
   * share entries. A new put for the same path replaces the old revision.
   */
  private final Map<Deployable, Map<String, Revision>> myRevisions = new HashMap<>();

  @Override
  public void putBaseRevision(@NotNull String localPath, @NotNull Deployable server,
                              @NotNull ThrowableComputable<Revision, IOException> revisionFactory) throws IOException {
    // Computed outside the lock: it may read a remote file.
    final Revision revision = revisionFactory.compute();
    // If the factory throws, nothing is stored and any earlier revision for the path stays.
    synchronized (myRevisions) {
      myRevisions.computeIfAbsent(server, s -> new HashMap<>()).put(localPath, revision);
    }
  }

  @Override
  public @Nullable Revision getBaseRevision(@NotNull String localPath, @NotNull Deployable server) {
    synchronized (myRevisions) {
      final Map<String, Revision> revisions = myRevisions.get(server);
      return revisions == null ? null : revisions.get(localPath);
    }
  }
}
