// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.ProjectLevelVcsManager: the project's version control
// roots.
package com.intellij.openapi.vcs

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ProjectLevelVcsManager(val project: Project) {
  @Volatile var directoryMappings: List<VcsDirectoryMapping> = emptyList()

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectLevelVcsManager = project.getService(ProjectLevelVcsManager::class.java)
  }
}
