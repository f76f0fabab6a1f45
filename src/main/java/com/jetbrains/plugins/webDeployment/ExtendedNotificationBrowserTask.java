package com.jetbrains.plugins.webDeployment;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list-based transfer started from the remote browser: it reports its outcome with balloons at
 * the browser's component.
 */
public abstract class ExtendedNotificationBrowserTask extends TransferTask.ListBased {
  /**
   * Title of every notification this task shows.
   */
  protected final @NotNull String myNotificationTitle;

  /**
   * @param sentence     what the task does, used in its progress and result texts
   * @param isModalContext the browser is shown in a modal dialog, so balloons go to that dialog
   * @param refreshTree  refresh the browser's tree when done, so new items can be selected
   */
  public ExtendedNotificationBrowserTask(@Nullable Project project, @NotNull ConnectionOwnerFactory.ConnectionOwner owner,
                                         @NotNull PublishConfig config, @NotNull Deployable server, @NotNull String sentence,
                                         boolean isModalContext, @NotNull Component component, @NotNull String title,
                                         @NotNull DeploymentRevisionTracker revisionTracker, boolean refreshTree) {
    super(project, owner, config, server, sentence, revisionTracker);
    myNotificationTitle = title;
  }

  /** The stand-in has no balloons at components: a notification under the task's title. */
  protected void showBalloon(@NotNull MessageType type, @NotNull String message, boolean sticky) {
    // Only WARNING becomes a warning notification; every other type becomes information. sticky is
    // not passed on.
    showBalloon(type == MessageType.WARNING ? NotificationType.WARNING : NotificationType.INFORMATION, message);
  }

  @Override
  protected void showBalloon(@NotNull NotificationType type, @NotNull String message) {
    // Shown for the task's project, which may be null.
    DeploymentNotifier.notifyWithBalloon(myNotificationTitle, message, type, null, myProject);
  }
}
