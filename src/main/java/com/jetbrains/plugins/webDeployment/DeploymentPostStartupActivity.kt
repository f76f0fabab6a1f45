/*
 * Ties auto-upload to configuration changes once a project opens. One blocking read action starts
 * remote-change notification and subscribes to the project deployment-config topic and the
 * application web-server-config topic. Each of these refreshes the AutoUploadComponent listener,
 * and both connections are parented to that component, so they end when it is disposed. A second
 * read action then attaches the listener right away if the component reports it should be
 * listening.
 */
package com.jetbrains.plugins.webDeployment

import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.readActionBlocking
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.application
import com.jetbrains.plugins.webDeployment.conflicts.RemoteChangeNotifier

class DeploymentPostStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    readActionBlocking {
      RemoteChangeNotifier.getInstance(project).projectOpened(project)

      project.messageBus.connect(AutoUploadComponent.getInstance(project)).subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, object : DeploymentConfigChangeListener {
        override fun optionsChanged() {
          AutoUploadComponent.getInstance(project).addOrRemoveListener(project)
        }
        override fun excludedPathsChanged() {
          AutoUploadComponent.getInstance(project).addOrRemoveListener(project)
        }
      })

      application.messageBus.connect(AutoUploadComponent.getInstance(project)).subscribe(WebDeploymentTopics.WEB_SERVER_CONFIGS, WebServerConfigsChangedListener {
        AutoUploadComponent.getInstance(project).addOrRemoveListener(project)
      })
    }

    // The flag keeps the listener from being added twice if readAction reruns its block after a
    // write interrupts it.
    var listenersAttached = false
    readAction {
      if (!listenersAttached) {
        val shouldListen = AutoUploadComponent.getShouldBeListeningAndDefaultServers(project).first
        if (shouldListen) {
          AutoUploadComponent.getInstance(project).addOrRemoveListener(project)
          listenersAttached = true
        }
      }
    }
  }
}
