/*
 * Builds the Remote Host tool window in two ways: through the platform factory, or on demand by
 * registering the window when it is missing. Both paths fill the window through
 * doCreateToolWindowContent, which adds one WebServerToolWindowPanel with its gear actions.
 */
@file:JvmName("WebServerToolWindowFactoryKt")

package com.jetbrains.plugins.webDeployment.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.content.ContentFactory
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager

class WebServerToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    doCreateToolWindowContent(project, toolWindow)
  }

  /**
   * The window is offered only when the project has at least one server in the flattened server
   * list.
   */
  override suspend fun isApplicableAsync(project: Project): Boolean {
    return GroupedServersConfigManager.getInstance(project).flattenedServers.isNotEmpty()
  }

  companion object {
    const val SERVER_BROWSER_TOOLWINDOW_ID = "Remote Host"

    @JvmStatic
    fun getWebServerToolWindow(project: Project): ToolWindow {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      var toolWindow = toolWindowManager.getToolWindow(SERVER_BROWSER_TOOLWINDOW_ID)
      // Content is created only for a newly registered window, so repeated calls do not add
      // duplicate panels.
      if (toolWindow == null) {
        toolWindow = toolWindowManager.registerToolWindow(SERVER_BROWSER_TOOLWINDOW_ID) {
          anchor = ToolWindowAnchor.RIGHT
          sideTool = true
          contentFactory = WebServerToolWindowFactory()
          icon = AllIcons.Toolwindows.ToolWindowServer
        }
        doCreateToolWindowContent(project, toolWindow)
      }

      // This is also set for a window that already existed, so it becomes available again if it
      // was hidden.
      toolWindow.isAvailable = true

      return toolWindow
    }
  }

}

internal fun doCreateToolWindowContent(project: Project, toolWindow: ToolWindow) {
  toolWindow.isAvailable = true
  val contentPanel = WebServerToolWindowPanel(project, toolWindow).also {
    // The cast requires the window to be a ToolWindowEx; any other implementation throws
    // ClassCastException here.
    it.installGearActions(toolWindow as ToolWindowEx)
  }

  val factory = ContentFactory.getInstance()
  val content = factory.createContent(contentPanel, "", false)
  content.helpId = "reference.tool.window.remote.host"
  toolWindow.contentManager.addContent(content)
}
