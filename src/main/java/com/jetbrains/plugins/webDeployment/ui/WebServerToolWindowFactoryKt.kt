@file:JvmName("WebServerToolWindowFactoryKt")

package com.jetbrains.plugins.webDeployment.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.content.ContentFactory

internal fun doCreateToolWindowContent(project: Project, toolWindow: ToolWindow) {
  toolWindow.isAvailable = true
  val contentPanel = WebServerToolWindowPanel(project, toolWindow).also {
    // The cast assumes the platform supplies a ToolWindowEx. Any other implementation fails here.
    it.installGearActions(toolWindow as ToolWindowEx)
  }

  val factory = ContentFactory.getInstance()
  // An empty display name and isLockable false give a single untitled tab.
  val content = factory.createContent(contentPanel, "", false)
  content.helpId = "reference.tool.window.remote.host"
  toolWindow.contentManager.addContent(content)
}
