// Stand-in for the host IDE's start: opens a project folder and runs the plug-in's startup activities.
package com.intellij.idea

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import java.nio.file.Paths
import com.intellij.openapi.wm.ToolWindowManager
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    // The IDE's own Main starts the whole application, while this one only opens the folder named
    // by args[0] and shows its tool windows as tabs in a plain frame.
    val project = openProject(Paths.get(args[0]))
    SwingUtilities.invokeLater {
      val tabs = JTabbedPane()
      try {
        val manager = ToolWindowManager.getInstance(project)
        for (id in manager.getToolWindowIds()) tabs.addTab(id, manager.getToolWindow(id)!!.component)
      }
      catch (e: Throwable) {
        System.err.println("Tool windows failed:")
        e.printStackTrace()
      }
      JFrame(project.name).apply {
        defaultCloseOperation = JFrame.EXIT_ON_CLOSE
        contentPane.add(if (tabs.tabCount > 0) tabs else JLabel("No tool window applies to this project"))
        setSize(800, 600)
        isVisible = true
      }
    }
  }

  /** Opens [dir] as a project and runs every postStartupActivity; a failing one is reported and the rest still run. */
  @JvmStatic
  fun openProject(dir: Path): Project {
    val project = ProjectImpl(dir)
    ProjectManager.getInstance().myOpenProjects.add(project)
    for (activity in ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList) {
      try {
        runBlocking { activity.execute(project) }
      }
      catch (e: Throwable) {
        System.err.println("Startup activity ${activity.javaClass.name} failed:")
        e.printStackTrace()
      }
    }
    return project
  }
}
