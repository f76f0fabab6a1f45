// Stand-in for the host IDE's Project: a folder with its project services and message bus.
package com.intellij.openapi.project.impl

import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Path

class ProjectImpl(private val dir: Path) : ComponentManagerImpl("projectService"), Project {
  override fun getName(): String = dir.fileName.toString()

  override fun getBasePath(): String = dir.toAbsolutePath().toString().replace('\\', '/')

  override fun isDefault() = false

  override fun isDisposed() = Disposer.isDisposed(this)

  override fun dispose() {
    ProjectManager.getInstance().myOpenProjects.remove(this)
    super.dispose()
  }

  override fun toString() = "Project $name"
}
