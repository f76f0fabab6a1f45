/*
 * Shows deployment notifications of the "Deployment" group for a project, with an optional link
 * listener.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeploymentNotifier {
  private static final String GROUP_ID = "Deployment";

  private DeploymentNotifier() {
  }

  /**
   * The listener, if any, handles clicks on links in the message.
   */
  public static void notifyWithBalloon(@Nullable String title, @NotNull String message, @NotNull NotificationType type,
                                       @Nullable NotificationListener listener, @Nullable Project project) {
    // A null title is turned into an empty string before building the notification; the listener
    // may be null.
    new Notification(GROUP_ID, title == null ? "" : title, message, type).setListener(listener).notify(project);
  }
}
