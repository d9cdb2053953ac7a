// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.VcsConfiguration: the project's commit settings.
package com.intellij.openapi.vcs

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class VcsConfiguration(val project: Project) {
  /**
   * These fields are not persisted across runs, unlike the platform's stored settings.
   */
  @JvmField var USE_COMMIT_MESSAGE_MARGIN: Boolean = false
  @JvmField var WRAP_WHEN_TYPING_REACHES_RIGHT_MARGIN: Boolean = false

  companion object {
    @JvmStatic fun getInstance(project: Project): VcsConfiguration = project.getService(VcsConfiguration::class.java)
  }
}
