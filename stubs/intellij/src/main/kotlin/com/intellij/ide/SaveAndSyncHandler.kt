// Stand-in for the IntelliJ Platform's com.intellij.ide.SaveAndSyncHandler: this host keeps no project files to save.
package com.intellij.ide

import com.intellij.openapi.project.Project

class SaveAndSyncHandler private constructor() {
  /** Saves the project's settings soon (this host writes its state when it changes: nothing is pending). */
  fun scheduleProjectSave(project: Project) {}

  companion object {
    private val instance = SaveAndSyncHandler()

    @JvmStatic fun getInstance(): SaveAndSyncHandler = instance
  }
}
