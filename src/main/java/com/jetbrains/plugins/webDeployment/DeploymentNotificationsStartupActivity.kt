/*
 * Runs after a project opens and shows a warning balloon when the default deployment server or
 * group is missing or fails its fast file-transfer check. The publish config is loaded on the IO
 * dispatcher and checked. Only when that check builds a problem message is the review hint
 * appended and a link listener attached that opens the deployment settings.
 */
package com.jetbrains.plugins.webDeployment

import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.NlsContexts
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurable
import javax.swing.event.HyperlinkEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeploymentNotificationsStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // The config lookup runs on the IO dispatcher, so this suspend step does not hold the calling
    // thread while it runs.
    val publishConfig = withContext(Dispatchers.IO) {
      PublishConfig.getInstance(project)
    }
    val defaultServerName = publishConfig.defaultServerOrGroupName
    var message: @NlsContexts.NotificationContent String? = null
    val page = 0

    if (defaultServerName != null) {
      val defaultWrap = publishConfig.findDefaultServerOrGroup()

      // A null pair means the stored name matches nothing. Otherwise, a non-null second member is
      // a single server to validate, and a null one means the group in the first member is
      // validated instead.
      if (defaultWrap == null) {
        message = WDBundle.message("default.server.or.group.not.exists", defaultServerName)
      }
      else {
        val serverConfig = defaultWrap.second
        if (serverConfig != null) {
          val error = serverConfig.fileTransferConfig.validateFast()
          if (error != null) {
            message = WDBundle.message("default.server.invalid", defaultServerName, error)
          }
        }
        else {
          val error = defaultWrap.first!!.validateFileTransferFast()
          if (error != null) {
            message = WDBundle.message("default.group.invalid", defaultServerName, error)
          }
        }
      }
    }

    // With no default set, or a default that passed validation, message stays null and nothing is
    // shown.
    if (message == null) return

    message += "\n"
    message += WDBundle.message("review.deployment.config")

    val listener = NotificationListener { _, event ->
      if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
        // Only an activated link opens the settings, at page 0; other hyperlink events are
        // ignored.
        DeploymentConfigurable.show(null, false, project, page)
      }
    }

    DeploymentNotifier.notifyWithBalloon(null, message, NotificationType.WARNING, listener, project)
  }
}
