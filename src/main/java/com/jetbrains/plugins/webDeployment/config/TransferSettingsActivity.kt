/*
 * Runs at project startup as a ProjectActivity and calls the two ConfigMigrationUtil transfers in
 * a fixed order on the IO dispatcher, off the UI thread.
 */
package com.jetbrains.plugins.webDeployment.config

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TransferSettingsActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // When the application runs unit tests, both startup migrations are skipped.
    if (ApplicationManager.getApplication().isUnitTestMode) return

    withContext(Dispatchers.IO) {
      ConfigMigrationUtil.transferAllFromSshToDeployment(project)
      ConfigMigrationUtil.transferAllFromDeploymentToSsh()
    }
  }
}
