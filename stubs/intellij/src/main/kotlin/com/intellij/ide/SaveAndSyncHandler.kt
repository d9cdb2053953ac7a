// Stand-in for the IntelliJ Platform's com.intellij.ide.SaveAndSyncHandler: saves a project's settings.
package com.intellij.ide

import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl

class SaveAndSyncHandler private constructor() {
  /** Saves the project's settings (its persistent services' states, into its .idea folder); this host does it at once. */
  fun scheduleProjectSave(project: Project) {
    (project as? ComponentManagerImpl)?.saveComponents()
  }

  companion object {
    private val instance = SaveAndSyncHandler()

    @JvmStatic fun getInstance(): SaveAndSyncHandler = instance
  }
}
