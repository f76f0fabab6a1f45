/*
 * Runs a file transfer to or from one server as a cancellable background task. The base class
 * holds the project, connection owner, options, server, revision tracker and title, and gives
 * subclasses hooks for whether the server is changed, an open connection to reuse, and balloons
 * under the task title. ListBased.run gets a connection, asks the subclass for its operation list,
 * logs exclusions and listing errors, and executes the operations in list order, calling
 * afterExecute after each one that succeeds. It ends with one balloon that reports either the
 * failure or the number of failed items with a summary.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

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
  private final @NotNull String myTitle;

  protected TransferTask(@Nullable Project project, @NotNull ConnectionOwnerFactory.ConnectionOwner owner,
                         @NotNull PublishConfig config, @NotNull Deployable server, @NotNull String title,
                         @NotNull DeploymentRevisionTracker revisionTracker) {
    // The third argument makes the task cancellable, which the indicator.checkCanceled call in
    // ListBased.run depends on.
    super(project, title, true, PerformInBackgroundOption.ALWAYS_BACKGROUND);
    myProject = project;
    myConnectionOwner = owner;
    myConfig = config;
    myServer = server;
    myRevisionTracker = revisionTracker;
    myTitle = title;
  }

  /** True for uploads and other changes of the server, false for downloads. */
  protected boolean isServerSideModification() {
    // ListBased.run passes this value into the ExecutionContext it creates.
    return true;
  }

  protected void showBalloon(@NotNull NotificationType type, @NotNull String message) {
    DeploymentNotifier.notifyWithBalloon(myTitle, message, type, null, myProject);
  }

  /**
   * An already open connection to reuse (e.g. the remote browser's); null means the task connects
   * itself.
   */
  protected @Nullable RemoteConnection getExistingConnection() {
    // With the default null, run opens a connection itself and closes it when done. A non-null
    // connection from an override is used but never closed by run.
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

    /**
     * Called once, after the connection and context exist. If it throws, no operation runs and the
     * whole task is reported as failed.
     */
    protected abstract @NotNull ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException;

    /** Called after each operation that did not fail, e.g. to record base revisions. */
    protected void afterExecute(@NotNull TransferOperation operation, @NotNull ExecutionContext context) throws FileSystemException {
    }

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
      // Kept apart from connection so that the finally block closes only a connection this task
      // opened itself.
      final RemoteConnection existing = getExistingConnection();
      RemoteConnection connection = existing;
      ExecutionContext context = null;
      // Counts listing errors plus operations whose execute or afterExecute threw. For example, 2
      // listing errors and 1 failing operation give 3 and an error balloon.
      int failed = 0;
      String error = null;
      try {
        if (connection == null) connection = RemoteConnection.open(myServer);
        context = new ExecutionContext(myProject, myConfig, myServer, indicator, connection, isServerSideModification());
        final ResultWithErrors list = buildOperationsList(context);
        // Exclusions are logged and counted in the summary but are not failures.
        for (String excluded : list.errorsAndExclusions.getExclusions()) {
          context.console(WDBundle.message("transfer.excluded.0", excluded), ConsoleViewContentType.NORMAL_OUTPUT);
          context.incCounter("transfer.details.excluded");
        }
        for (String listError : list.errorsAndExclusions.getErrors()) {
          context.console(listError, ConsoleViewContentType.ERROR_OUTPUT);
          failed++;
        }
        for (TransferOperation operation : list.operations) {
          // Cancelling throws ProcessCanceledException, which neither catch block handles. The
          // loop and the closing balloon are skipped, while the finally block still closes the
          // connection.
          indicator.checkCanceled();
          indicator.setText(operation.getProgressText(context));
          FileTransferToolWindow.printWithTimestamp(myProject, myServer.computeWebServerConfig(), operation.getDetailedText(context),
                                                    ConsoleViewContentType.NORMAL_OUTPUT, PublishConfig.TraceLevel.DETAILS);
          try {
            operation.execute(context);
            // Runs only when execute returned normally. If it throws, the operation is counted as
            // failed like an execute error.
            afterExecute(operation, context);
          }
          catch (FileSystemException e) {
            // One failed item does not stop the others.
            context.console(operation.getErrorMessage(context, String.valueOf(e.getMessage())), ConsoleViewContentType.ERROR_OUTPUT);
            failed++;
          }
        }
      }
      catch (FileSystemException e) {
        // String.valueOf turns a missing message into the text "null", so error is never null here
        // and the failure branch below is always taken.
        error = String.valueOf(e.getMessage());
      }
      finally {
        if (existing == null && connection != null) connection.close();
      }
      if (error != null) {
        // context is still null when opening the connection threw, so the message then goes only
        // to the balloon.
        if (context != null) context.console(error, ConsoleViewContentType.ERROR_OUTPUT);
        showBalloon(NotificationType.ERROR, WDBundle.message("transfer.failed.0", error));
      }
      else {
        // context is always set on this branch, because any path that skips its assignment ends
        // either here with error set or by propagating an exception.
        context.selectScheduled();
        // The balloon is informational only when no listing error and no operation failed.
        showBalloon(failed > 0 ? NotificationType.ERROR : NotificationType.INFORMATION,
                    WDBundle.message("transfer.finished.0.1", failed, context.getSummary()));
      }
    }

    /**
     * The operations to run, with the errors and exclusions met while listing them.
     */
    public static class ResultWithErrors {
      /**
       * Executed in this order, so a folder added before its children is handled first.
       */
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
