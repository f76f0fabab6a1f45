// Stand-in for the host IDE's tool windows: the factory, the registration builder and the per-project manager.
package com.intellij.openapi.wm

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import kotlinx.coroutines.runBlocking
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JTabbedPane

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

  suspend fun isApplicableAsync(project: Project): Boolean = true
}

class RegisterToolWindowTaskBuilder internal constructor() {
  var anchor: ToolWindowAnchor = ToolWindowAnchor.LEFT
  var sideTool: Boolean = false
  var contentFactory: ToolWindowFactory? = null
  var icon: Icon? = null
}

class ToolWindowManager private constructor(private val project: Project) {
  private val windows = Collections.synchronizedMap(LinkedHashMap<String, ToolWindow>())

  fun getToolWindow(id: String): ToolWindow? = windows[id]

  fun getToolWindowIds(): List<String> = synchronized(windows) { windows.keys.toList() }

  /**
   * Only contentFactory is used; anchor, sideTool and icon, which place and mark the window in the
   * host, are dropped in this stub.
   */
  fun registerToolWindow(id: String, builder: RegisterToolWindowTaskBuilder.() -> Unit): ToolWindow {
    val task = RegisterToolWindowTaskBuilder().apply(builder)
    return ToolWindowImpl(project, id, task.contentFactory).also { windows[id] = it }
  }

  // The tool windows plugin.xml declares, each only when its factory finds it applicable to the project.
  private fun registerDeclared() {
    for (decl in PluginXml.extensions("com.intellij.toolWindow")) {
      val factory = Class.forName(decl.getAttributeValue("factoryClass")).getDeclaredConstructor().newInstance() as ToolWindowFactory
      if (!runBlocking { factory.isApplicableAsync(project) }) continue
      registerToolWindow(decl.getAttributeValue("id")) { contentFactory = factory }
    }
  }

  companion object {
    private val instances = WeakHashMap<Project, ToolWindowManager>()

    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager {
      val manager = synchronized(instances) {
        instances[project]?.let { return it }
        ToolWindowManager(project).also { instances[project] = it }
      }
      manager.registerDeclared()
      return manager
    }
  }
}

private class ToolWindowImpl(private val project: Project, private val id: String, private val factory: ToolWindowFactory?) :
  ToolWindowEx, ContentManager {
  private val contents = ArrayList<Content>()
  private val tabs = JTabbedPane()
  private var available = true

  override fun getId() = id

  override fun isAvailable() = available

  /**
   * Only records the flag in this stub; the host also hides the window's stripe button.
   */
  override fun setAvailable(available: Boolean) {
    this.available = available
  }

  override fun getContentManager(): ContentManager = this

  // The stand-in draws no title bar, so it has no gear menu to show the actions in.
  override fun setAdditionalGearActions(group: DefaultActionGroup?) {
  }

  override fun addContent(content: Content) {
    contents.add(content)
    tabs.addTab(content.displayName, content.component)
  }

  override fun getContents(): Array<Content> = contents.toTypedArray()

  /**
   * Content is built the first time the component is asked for while empty, where the host builds
   * it when the window is first shown.
   */
  override fun getComponent(): JComponent {
    if (contents.isEmpty()) factory?.createToolWindowContent(project, this)
    return tabs
  }
}
