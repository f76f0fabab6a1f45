package com.jetbrains.plugins.webDeployment.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap
import com.jetbrains.plugins.webDeployment.ui.config.ServerOrGroup
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.JPanel

/**
 * A combo of the servers and groups of a project. Kotlin because its callers pass the two last
 * options by name.
 *
 * @param allowEmpty whether "no server" can be chosen
 * @param maxWidth preferred width cap in pixels, -1 for none
 * @param rootDirectoryState whether the server's root directory is shown beside its name
 * @param groupState whether groups are listed beside single servers
 */
class WebServerCombo(
  private val allowEmpty: Boolean,
  private val maxWidth: Int,
  private val rootDirectoryState: Boolean,
  private val groupState: Boolean
) : JPanel(BorderLayout()), Disposable {
  // A null item is the empty choice.
  private val combo = JComboBox<WebServerGroupingWrap?>()

  init {
    // Rows show text() for a server or group, and an empty string for the empty choice.
    combo.renderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean) =
        super.getListCellRendererComponent(list, (value as WebServerGroupingWrap?)?.let(::text) ?: "", index, selected, focus)
    }
    add(combo)
  }

  /**
   * E.g. single server "dev" shows "dev (" plus its getFullPath("") plus ")"; groups, or any item
   * when the state is off, show the name alone.
   */
  private fun text(wrap: WebServerGroupingWrap): String =
    if (rootDirectoryState && wrap.isSingleServer) "${wrap.name} (${wrap.asSingleServer.getFullPath("")})" else wrap.name

  /**
   * E.g. maxWidth 200 and a wanted width of 350 give 200; a narrower width, or maxWidth 0 or -1,
   * is left as is.
   */
  override fun getPreferredSize(): Dimension =
    super.getPreferredSize().apply { if (maxWidth > 0 && width > maxWidth) width = maxWidth }

  /**
   * Rebuilds all items; with allowEmpty the empty choice comes first.
   */
  fun setProject(project: Project) {
    combo.removeAllItems()
    if (allowEmpty) combo.addItem(null)
    val manager = GroupedServersConfigManager.getInstance(project)
    // Without groups every server is listed on its own, grouped ones too.
    (if (groupState) manager.groupedServers else manager.flattenedServers.map(WebServerGroupingWrap::wrap)).forEach(combo::addItem)
  }

  /**
   * With nothing or the empty choice selected, the result is a blank ServerOrGroup; serverId is
   * set only for a single server.
   */
  fun getSelected(): ServerOrGroup {
    val result = ServerOrGroup()
    val wrap = combo.selectedItem as WebServerGroupingWrap? ?: return result
    result.name = wrap.name
    result.isGroup = !wrap.isSingleServer
    if (wrap.isSingleServer) result.serverId = wrap.asSingleServer.id
    return result
  }

  /** Selects the server (by id) or group (by name); one that is gone selects the first item. */
  fun resetToServerOrGroup(selection: ServerOrGroup) {
    val items = (0 until combo.itemCount).map { combo.getItemAt(it) }
    // The kind must match first, so a group never matches a server of the same name. With no match
    // the first item is taken, the empty choice when allowEmpty; an empty combo selects null.
    combo.selectedItem = items.firstOrNull {
      it != null && it.isSingleServer != selection.isGroup &&
      if (selection.isGroup) it.name == selection.name else it.asSingleServer.id == selection.serverId
    } ?: items.firstOrNull()
  }

  override fun dispose() {}
}
