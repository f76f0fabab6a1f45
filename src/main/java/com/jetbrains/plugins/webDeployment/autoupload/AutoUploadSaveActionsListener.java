/*
 * Uploads saved files to deployment servers once a save action finishes, provided upload on
 * save-all is enabled. beforeActionPerformed records each save-all or save-document event for this
 * project, along with the editor for a single-document save. afterActionPerformed removes that
 * entry and finds the saved file, or uses null for a save-all. A background task then has each
 * registered UploadPostponer extension, in turn, wait for related changes. This runs on a pooled
 * thread, serialized by a shared lock and bounded by a timeout. Back on the event thread, the task
 * warns if the timeout hit, then hands the file, or all changes, to the
 * AutoUploadAsyncFileListener.
 */
package com.jetbrains.plugins.webDeployment.autoupload;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.actions.SaveAllAction;
import com.intellij.ide.actions.SaveDocumentAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.AnActionResult;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.UploadPostponer;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoUploadSaveActionsListener implements AnActionListener {

  private static final Logger LOG = Logger.getInstance(AutoUploadSaveActionsListener.class);

  /**
   * In milliseconds, so run() waits five seconds on the check before cancelling it.
   */
  private static final int CHECK_RELATED_CHANGES_TIMEOUT = 5_000;

  // The editor of a save action is cached in beforeActionPerformed
  // and then retrieved in afterActionPerformed.
  private final Map<AnActionEvent, Editor> myActionsToHandle = new HashMap<>();

  @NotNull
  private final Project myProject;
  @NotNull
  private final AutoUploadAsyncFileListener myListener;

  /**
   * Shared by every task this listener queues, so overlapping saves run the extension waits one
   * after another.
   */
  private final ReentrantLock myChecksRelatedChanges = new ReentrantLock();

  public AutoUploadSaveActionsListener(@NotNull Project project, @NotNull AutoUploadAsyncFileListener listener) {
    myProject = project;
    myListener = listener;
  }

  public void beforeActionPerformed(@NotNull AnAction action, @NotNull AnActionEvent event) {
    // Saves from other actions, or made while the setting is off, are never recorded, so
    // afterActionPerformed ignores them as well.
    if (!myListener.isUploadOnSaveAll() || (!(action instanceof SaveAllAction) && !(action instanceof SaveDocumentAction))) {
      return;
    }
    // Events from another project's frame are skipped, so each project's listener handles only its
    // own saves.
    if (!myProject.equals(event.getProject())) {
      return;
    }
    // The event object is the key that afterActionPerformed looks up. A save-all stores null,
    // which later means upload all changes rather than one file.
    myActionsToHandle.put(event, action instanceof SaveDocumentAction ? event.getData(CommonDataKeys.EDITOR) : null);
  }

  public void afterActionPerformed(@NotNull AnAction action, @NotNull AnActionEvent event, @NotNull AnActionResult result) {
    if (!(action instanceof SaveAllAction) && !(action instanceof SaveDocumentAction)) {
      return;
    }
    if (!myListener.isUploadOnSaveAll()) {
      // If the setting was turned off between the two callbacks, the entry is still dropped so the
      // map does not keep the event.
      myActionsToHandle.remove(event);
      return;
    }
    // containsKey is used rather than get because a save-all entry legitimately maps to null.
    if (!myActionsToHandle.containsKey(event)) {
      return;
    }

    Editor editor = myActionsToHandle.remove(event);
    VirtualFile target = null;

    if (action instanceof SaveDocumentAction) {
      // A document save with no editor in context, or a document with no backing file, has nothing
      // to upload, so no task is queued.
      if (editor == null) return;
      Document document = editor.getDocument();
      target = FileDocumentManager.getInstance().getFile(document);
      if (target == null) return;
    }

    waitForRelatedChangesAndUpload(target);
  }

  private void waitForRelatedChangesAndUpload(@Nullable VirtualFile target) {
    Task.Backgroundable task = new Task.Backgroundable(myProject,
                                                       WDBundle.message("auto.upload.wait.for.related.changes.to.apply.before.upload"),
                                                       true,
                                                       PerformInBackgroundOption.ALWAYS_BACKGROUND) {

      public void run(@NotNull ProgressIndicator pi) {
        // Running the check on a pooled thread lets run() bound it with a timed get on the future.
        Future<?> checkFuture = ApplicationManager.getApplication().executeOnPooledThread(() -> {
          // Only one pooled check runs at a time: a later one waits for it, then checks for its own
          // save. The finally block unlocks even after cancellation or an exception, so later saves
          // are not blocked.
          try {
            myChecksRelatedChanges.lockInterruptibly();
          }
          catch (InterruptedException ex) {
            return;
          }
          try {
            for (UploadPostponer extension : UploadPostponer.EP_NAME.getExtensionList()) {
              LOG.debug("Checking for related changes " + extension.getPresentableName());
              pi.setText(WDBundle.message("auto.upload.checking.0", extension.getPresentableName()));
              extension.waitForRelatedChanges(pi, getProject());
              // Throws once the indicator is cancelled, which ends the loop early. The finally
              // still unlocks.
              pi.checkCanceled();
            }
          }
          finally {
            myChecksRelatedChanges.unlock();
          }
        });

        boolean checkFailedByTimeout = false;
        try {
          // Time spent waiting for the lock counts toward this timeout.
          checkFuture.get(CHECK_RELATED_CHANGES_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex) {
          LOG.warn(ex);
        }
        catch (ExecutionException ex) {
          // An exception from an extension arrives wrapped here. It is logged, and the upload
          // still goes ahead.
          LOG.error(ex);
        }
        catch (TimeoutException ex) {
          LOG.debug(ex);
          checkFailedByTimeout = true;
          // Interrupts the pooled check. The upload still goes ahead, with a warning shown first.
          checkFuture.cancel(true);
        }

        // If the user cancelled the background task, this throws and no upload is scheduled.
        pi.checkCanceled();

        final boolean finalCheckFailedByTimeout = checkFailedByTimeout;
        ApplicationManager.getApplication().invokeLater(() -> {
          // The project may have been closed while the check ran.
          if (getProject().isDisposed()) {
            return;
          }
          if (finalCheckFailedByTimeout) {
            String text = WDBundle.message("auto.upload.check.for.related.changes.took.too.much.time.and.was.cancelled");
            // The timeout warning goes to the console of each valid default transferable server
            // and also appears as a balloon.
            List<WebServerConfig> servers = PublishConfig.getInstance(getProject()).findValidDefaultTransferableServers();
            for (WebServerConfig server : servers) {
              FileTransferToolWindow
                .printWithTimestamp(myProject, server, text, ConsoleViewContentType.NORMAL_OUTPUT, PublishConfig.TraceLevel.ERRORS);
            }
            DeploymentNotifier.notifyWithBalloon(null, text, NotificationType.WARNING, null, myProject);
          }

          if (target == null) {
            myListener.uploadAllChangesOnSaveAllAction();
          }
          else {
            // A single-file upload is moved off the event thread. A save-all call is made directly
            // here.
            ApplicationManager.getApplication().executeOnPooledThread(() -> myListener.uploadFile(target));
          }
        });
      }
    };
    task.queue();
  }
}
