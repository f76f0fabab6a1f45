package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.jetbrains.plugins.webDeployment.autoupload.AutoUploadAsyncFileListener;
import com.jetbrains.plugins.webDeployment.autoupload.MuteFilter;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project service that owns the auto-upload file listener. It is the parent of the message-bus
 * connections made at project open, so they go away with it.
 */
public class AutoUploadComponent implements Disposable {
  /**
   * The project this component serves; addOrRemoveListener is given its project as a parameter.
   */
  private final @NotNull Project myProject;
  // Every mute still in force: a listener attached later starts with them.
  private final MuteHandler myMuteHandler = new MuteHandler();
  private @Nullable AutoUploadAsyncFileListener myListener;

  public AutoUploadComponent(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull AutoUploadComponent getInstance(@NotNull Project project) {
    return project.getService(AutoUploadComponent.class);
  }

  /**
   * Attaches the file listener when auto-upload should run, updates it when it already runs, and
   * detaches it otherwise.
   */
  public synchronized void addOrRemoveListener(@NotNull Project project) {
    // One read of PublishConfig gives both the decision and the servers, so the listener gets
    // exactly the servers the check found.
    Pair<Boolean, List<WebServerConfig>> listenAndServers = getShouldBeListeningAndDefaultServers(project);
    PublishConfig config = PublishConfig.getInstance(project);
    if (!listenAndServers.first) {
      // The field is cleared as well, so the next call that should listen builds a new listener.
      if (myListener != null) Disposer.dispose(myListener);
      myListener = null;
      return;
    }
    if (myListener == null) {
      // The shared MuteHandler is handed over, so mutes made while no listener existed still apply
      // to the new one.
      myListener = new AutoUploadAsyncFileListener(project, config, listenAndServers.second, myMuteHandler);
      // Registered with this component as parent, so it is disposed with the project service even
      // if never detached here.
      Disposer.register(this, myListener);
      LocalFileSystem.getInstance().addVirtualFileListener(myListener);
    }
    else {
      // An existing listener keeps its queue and mutes; only the config and servers change.
      myListener.setConfigs(config, listenAndServers.second);
    }
    // Save and Save All are watched only while uploads wait for them.
    if (myListener.isUploadOnSaveAll()) myListener.registerActionListener();
    else myListener.unregisterActionListener();
  }

  public synchronized @Nullable AutoUploadAsyncFileListener getListener() {
    return myListener;
  }

  /**
   * Stops auto-upload of the given local paths (and all below them) until {@link #unmutePaths}: for code that
   * writes local files from a server, so they are not sent back.
   */
  public synchronized @NotNull MuteLock mutePaths(@NotNull Collection<String> paths) {
    // Each call gets its own lock, so overlapping mutes of the same path are released on their
    // own. The path stays muted until every lock covering it is unmuted.
    MuteLock lock = new MuteLock();
    MuteFilter filter = new MuteFilter(paths);
    // Recorded in the handler first, so a listener created after this call also starts with the
    // mute.
    myMuteHandler.mutePaths(filter, lock);
    // Through the listener's queue, so events of writes made before this call are still sent.
    if (myListener != null) myListener.mutePaths(filter, lock);
    return lock;
  }

  public synchronized void unmutePaths(@NotNull MuteLock lock) {
    // Unmuting with a lock that is no longer held changes nothing in the handler.
    myMuteHandler.unmutePaths(lock);
    if (myListener != null) myListener.unmutePaths(lock);
  }

  /**
   * First: whether auto-upload should listen to file events; second: the default servers to
   * upload to.
   */
  public static @NotNull Pair<Boolean, List<WebServerConfig>> getShouldBeListeningAndDefaultServers(@NotNull Project project) {
    PublishConfig config = PublishConfig.getInstance(project);
    // NEVER gives no servers. Auto-upload listens only when the state allows it and at least one
    // valid default server is found.
    List<WebServerConfig> servers = config.getAutoUploadState() == PublishConfig.AutoUploadState.NEVER
                                    ? Collections.emptyList() : config.findValidDefaultTransferableServers();
    return Pair.create(!servers.isEmpty(), servers);
  }

  @Override
  public void dispose() {
    // Connections and the listener registered with this component as parent are disposed by Disposer.
  }

  /**
   * Token of one mute/unmute pair: paths muted under a lock stay muted until that lock is released.
   */
  public static final class MuteLock {
  }

  /**
   * Paths for which auto-upload is suppressed for now, keyed by the lock that muted them.
   */
  public static class MuteHandler {
    /**
     * MuteLock does not override equals, so every lock is its own key. isMuted checks filters in
     * mute order and stops at the first match.
     */
    private final Map<MuteLock, MuteFilter> myFilters = new LinkedHashMap<>();

    /**
     * Adds the other handler's mutes to these. For a lock held by both, the other's filter wins.
     * Null adds nothing.
     */
    public synchronized void load(@Nullable MuteHandler other) {
      if (other == null) return;
      // Copied under the other's lock so a concurrent mute there is not half-seen.
      synchronized (other) {
        myFilters.putAll(other.myFilters);
      }
    }

    public synchronized void mutePaths(@NotNull MuteFilter filter, @NotNull MuteLock lock) {
      myFilters.put(lock, filter);
    }

    public synchronized void unmutePaths(@NotNull MuteLock lock) {
      myFilters.remove(lock);
    }

    public synchronized boolean isMuted(@NotNull String path) {
      for (MuteFilter filter : myFilters.values()) {
        if (filter.accepts(path)) return true;
      }
      return false;
    }

    /**
     * Not synchronized itself: the joined path is checked under the lock by isMuted(String).
     */
    public boolean isMuted(@NotNull String parentPath, @NotNull String fileName) {
      return isMuted(DeploymentPathUtils.join(parentPath, fileName));
    }
  }
}
