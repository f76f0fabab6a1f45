package com.jetbrains.plugins.webDeployment.autoupload;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.actions.PublishActionUtil;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Uploads changed local files to one server; the file listener keeps one per default server.
 * Each change is sent on the caller's thread (the listener's sequential one), so changes reach
 * the server in the order they were made.
 */
public class AutoUploader {
  private final @NotNull Project myProject;
  private final @NotNull WebServerConfig myServer;
  /**
   * Volatile because setConfig may run on a thread other than the one doing uploads; each path
   * lookup reads the latest config.
   */
  private volatile @NotNull PublishConfig myConfig;
  /**
   * The number of transfers in progress. Zero means idle for isNotUploading.
   */
  private final AtomicInteger myRunning = new AtomicInteger();
  // Bumped by stopUpload; a transfer started before the bump is cancelled at its next step.
  private final AtomicInteger myStops = new AtomicInteger();

  public AutoUploader(@NotNull Project project, @NotNull PublishConfig config, @NotNull WebServerConfig server) {
    myProject = project;
    myConfig = config;
    myServer = server;
  }

  public @NotNull WebServerConfig getServer() {
    return myServer;
  }

  public void setConfig(@NotNull PublishConfig config) {
    myConfig = config;
  }

  public void stopUpload() {
    myStops.incrementAndGet();
  }

  public boolean isNotUploading() {
    return myRunning.get() == 0;
  }

  public void onFileModified(@NotNull String path) {
    upload(path, null);
  }

  /** @param onDone run after the upload ends; null when nobody waits for it */
  public void onCreate(@NotNull String path, boolean isDirectory, boolean isFromRefresh, @Nullable Runnable onDone) {
    // New files and directories, including ones found by a refresh, take the same path as a
    // modified file: one upload of the path.
    upload(path, onDone);
  }

  /** @param onDone run after the remote delete ends; null when nobody waits for it */
  public void onDelete(@NotNull String path, boolean isDirectory, @Nullable Runnable onDone) {
    WebServerConfig.RemotePath remote = getRemotePath(path);
    // onDone still runs when the path maps nowhere, so whoever waits on it is never left hanging.
    if (remote != null) delete(remote, onDone);
    else if (onDone != null) onDone.run();
  }

  /** A rename; a muted side is treated as absent, so the rename becomes a one-sided create or delete. */
  public void handlePropertyChangeEvent(boolean sourceMuted, boolean targetMuted,
                                        @NotNull String oldPath, @NotNull String newPath, boolean isDirectory) {
    move(sourceMuted, targetMuted, oldPath, newPath);
  }

  /** A move; muted sides are treated as in {@link #handlePropertyChangeEvent}. */
  public void handleFileMovedEvent(boolean sourceMuted, boolean targetMuted,
                                   @NotNull String oldPath, @NotNull String newPath, boolean isDirectory) {
    move(sourceMuted, targetMuted, oldPath, newPath);
  }

  private void move(boolean sourceMuted, boolean targetMuted, @NotNull String oldPath, @NotNull String newPath) {
    // An unmapped or excluded side counts as absent too.
    WebServerConfig.RemotePath from = sourceMuted ? null : getRemotePath(oldPath);
    // Example: a move out of the mappings gives from set and to null, so it becomes a remote
    // delete only.
    WebServerConfig.RemotePath to = targetMuted ? null : getRemotePath(newPath);
    if (from == null) {
      if (to != null) upload(newPath, null);
      return;
    }
    if (to == null) {
      delete(from, null);
      return;
    }
    // An array so the anonymous operation can report back. run is synchronous on this thread, so
    // the value is final once run returns.
    boolean[] moved = {false};
    run(new Operation(WDBundle.message("auto.upload.move.0.1", from.path, to.path)) {
      @Override
      public void execute(ExecutionContext context) throws FileSystemException {
        FileObject source = context.getConnection().resolve(from);
        // A source missing on the server leaves moved false, and the file is then uploaded from
        // its new path.
        if (!source.exists()) return;
        FileObject target = context.getConnection().resolve(to);
        // Commons VFS createFolder also creates missing ancestors, so the move never lacks a
        // target folder.
        target.getParent().createFolder();
        source.moveTo(target);
        moved[0] = true;
        context.incCounter("transfer.details.processed");
      }
    }, null);
    // Nothing on the server to move: the file goes up from its new place.
    if (!moved[0]) upload(newPath, null);
  }

  private void delete(@NotNull WebServerConfig.RemotePath remote, @Nullable Runnable onDone) {
    run(new Operation(WDBundle.message("auto.upload.delete.0", remote.path)) {
      @Override
      public void execute(ExecutionContext context) throws FileSystemException {
        // deleteAll returns how many items it removed. A path already missing gives zero, which is
        // not an error and is not counted.
        if (context.getConnection().resolve(remote).deleteAll() > 0) context.incCounter("transfer.details.processed");
      }
    }, onDone);
  }

  private void upload(@NotNull String path, @Nullable Runnable onDone) {
    // Files outside the mappings are not deployed, so they are left alone without an error.
    if (getRemotePath(path) == null) {
      if (onDone != null) onDone.run();
      return;
    }
    run(PublishActionUtil.createTransferTask(myProject, Deployable.create(myServer, myProject), List.of(path), true), onDone);
  }

  /** The mapped remote path, or null when the local path is unmapped or excluded on this server. */
  private @Nullable WebServerConfig.RemotePath getRemotePath(@NotNull String localPath) {
    // Non-strict, needs a deploy path, no web path, local exclusions checked. A local exclusion
    // yields a null mapping here.
    Pair<DeploymentPathMapping, Boolean> mapping = myConfig.getNearestMappingForLocal(localPath, false, true, false, myServer, true);
    if (mapping.first == null) return null;
    WebServerConfig.RemotePath remote = mapping.first.mapToDeployPath(localPath, myServer);
    for (ExcludedPath excluded : myConfig.getExcludedPaths(myServer.getId())) {
      // Only remote exclusions remain to be checked, because the lookup above already handled the
      // local ones.
      if (!excluded.isLocal() && excluded.isParentForRemotePath(remote, myServer)) return null;
    }
    return remote;
  }

  private void run(@NotNull TransferTask task, @Nullable Runnable onDone) {
    // The stop count is taken before the start. A stopUpload call made after this point changes
    // the count and cancels the task at its next checkCanceled; earlier calls have no effect.
    int stops = myStops.get();
    myRunning.incrementAndGet();
    try {
      // Progress text is dropped. The indicator only carries cancellation.
      task.run(new ProgressIndicator() {
        @Override
        public void setText(String text) {
        }

        @Override
        public void checkCanceled() {
          if (myStops.get() != stops) throw new CancellationException();
        }
      });
    }
    catch (CancellationException ignored) {
      // Stopped by stopUpload: the remaining steps are dropped.
    }
    finally {
      // Both steps run on every exit: success, cancellation or failure. A failure still propagates
      // after onDone has run.
      myRunning.decrementAndGet();
      if (onDone != null) onDone.run();
    }
  }

  /** A one-step task on the server for a delete or a move, which the upload code does not do. */
  private abstract class Operation extends TransferOperation {
    private final String myText;

    Operation(@NotNull String text) {
      myText = text;
    }

    @Override
    public String getProgressText(ExecutionContext context) {
      return myText;
    }

    TransferTask toTask() {
      // Each task gets a new connection owner and reads myConfig when it is built, so it picks up
      // the latest setConfig.
      return new TransferTask.ListBased(myProject, ConnectionOwnerFactory.createConnectionOwner(myProject, null), myConfig,
                                        Deployable.create(myServer, myProject), WDBundle.message("upload.to.0", myServer.getName()),
                                        ProjectDeploymentRevisionTracker.getInstance(myProject)) {
        @Override
        protected @NotNull ResultWithErrors buildOperationsList(ExecutionContext context) {
          // The list holds just this operation, with no errors and no exclusions.
          return new ResultWithErrors(List.of(Operation.this), new DeploymentPathUtils.ErrorsAndExclusions());
        }
      };
    }
  }

  private void run(@NotNull Operation operation, @Nullable Runnable onDone) {
    run(operation.toTask(), onDone);
  }
}
