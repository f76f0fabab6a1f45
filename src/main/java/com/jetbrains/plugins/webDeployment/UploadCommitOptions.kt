/*
 * Supplies the commit-dialog panel where the user picks a server or group to upload to on
 * check-in, with a checkbox that makes the pick persistent. With the box ticked, saveState stores
 * the pick in PublishConfig and clears the temporary selection. With it unticked, saveState keeps
 * the pick only in tempSelection and empties the persisted one. restoreState reads back whichever
 * side the persisted flag points to, so the two sides never both hold a choice after a save.
 */
package com.jetbrains.plugins.webDeployment

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.ui.WebServerCombo
import com.jetbrains.plugins.webDeployment.ui.config.ServerOrGroup
import javax.swing.JCheckBox
import javax.swing.JComponent

class UploadCommitOptions(
  project: Project,
  private val publishConfig: PublishConfig,
  private val tempSelection: ServerOrGroup
) : RefreshableOnComponent, Disposable {
  private val combo: WebServerCombo = WebServerCombo(true, -1,
                                                     rootDirectoryState = true, groupState = true)
  private val checkBox: JCheckBox = JCheckBox(WDBundle.message("always.use.selected.server"))

  init {
    // Registering the combo under this disposable ties its disposal to this panel, which is why
    // dispose itself has nothing to do.
    Disposer.register(this, combo)
    combo.setProject(project)
  }

  override fun getComponent(): JComponent =
    panel {
      row(WDBundle.message("upload.on.checkin.checkbox.label")) {
        cell(combo).align(AlignX.FILL)
      }

      indent {
        row {
          cell(checkBox)
        }
      }
    }

  override fun saveState() {
    if (checkBox.isSelected) {
      publishConfig.isPersistUploadOnCheckin = true
      publishConfig.uploadOnCheckin = combo.getSelected()
      tempSelection.clean()
    }
    else {
      publishConfig.isPersistUploadOnCheckin = false
      publishConfig.uploadOnCheckin = ServerOrGroup()
      tempSelection.copy(combo.getSelected())
    }
  }

  override fun restoreState() {
    if (publishConfig.isPersistUploadOnCheckin) {
      combo.resetToServerOrGroup(publishConfig.uploadOnCheckin)
      checkBox.isSelected = true
    }
    else {
      combo.resetToServerOrGroup(tempSelection)
      checkBox.isSelected = false
    }
  }

  override fun dispose() {}
}
