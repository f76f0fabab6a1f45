package com.jetbrains.plugins.webDeployment.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.jetbrains.plugins.webDeployment.ui.config.ServerOrGroup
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
) : JPanel(), Disposable {

  /** Fills the combo from the project's servers and groups. */
  fun setProject(project: Project) {
    TODO("not written yet")
  }

  fun getSelected(): ServerOrGroup {
    TODO("not written yet")
  }

  fun resetToServerOrGroup(selection: ServerOrGroup) {
    TODO("not written yet")
  }

  override fun dispose() {}
}
