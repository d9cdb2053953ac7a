// Stand-in for the IntelliJ Platform's com.intellij.ide.projectView.impl.ProjectViewState: the Project view's options.
package com.intellij.ide.projectView.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ProjectViewState {
  var showExcludedFiles: Boolean = true
    @JvmName("setShowExcludedFilesValue") set

  /** Java-style setter, as the platform's class has. */
  fun setShowExcludedFiles(show: Boolean) {
    showExcludedFiles = show
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectViewState = project.service()
  }
}
