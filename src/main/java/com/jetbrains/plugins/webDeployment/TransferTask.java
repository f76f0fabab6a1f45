package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.util.List;

import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A background task that transfers files between the project and one server.
 */
public abstract class TransferTask extends Task.Backgroundable {
  protected final @Nullable Project myProject;
  protected final @NotNull ConnectionOwnerFactory.ConnectionOwner myConnectionOwner;
  protected final @NotNull PublishConfig myConfig;
  protected final @NotNull Deployable myServer;
  protected final @NotNull DeploymentRevisionTracker myRevisionTracker;

  protected TransferTask(@Nullable Project project, @NotNull ConnectionOwnerFactory.ConnectionOwner owner,
                         @NotNull PublishConfig config, @NotNull Deployable server, @NotNull String title,
                         @NotNull DeploymentRevisionTracker revisionTracker) {
    super(project, title, true, PerformInBackgroundOption.ALWAYS_BACKGROUND);
    myProject = project;
    myConnectionOwner = owner;
    myConfig = config;
    myServer = server;
    myRevisionTracker = revisionTracker;
  }

  /**
   * An already open connection to reuse (e.g. the remote browser's); null means the task connects
   * itself.
   */
  protected @Nullable RemoteConnection getExistingConnection() {
    return null;
  }

  /**
   * A task that first builds its list of operations, then runs them one by one.
   */
  public abstract static class ListBased extends TransferTask {
    protected ListBased(@Nullable Project project, @NotNull ConnectionOwnerFactory.ConnectionOwner owner,
                        @NotNull PublishConfig config, @NotNull Deployable server, @NotNull String title,
                        @NotNull DeploymentRevisionTracker revisionTracker) {
      super(project, owner, config, server, title, revisionTracker);
    }

    protected abstract @NotNull ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException;

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
      throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The operations to run, with the errors and exclusions met while listing them.
     */
    public static class ResultWithErrors {
      public final @NotNull List<? extends TransferOperation> operations;
      public final @NotNull DeploymentPathUtils.ErrorsAndExclusions errorsAndExclusions;

      public ResultWithErrors(@NotNull List<? extends TransferOperation> operations,
                              @NotNull DeploymentPathUtils.ErrorsAndExclusions errorsAndExclusions) {
        this.operations = operations;
        this.errorsAndExclusions = errorsAndExclusions;
      }
    }
  }
}
