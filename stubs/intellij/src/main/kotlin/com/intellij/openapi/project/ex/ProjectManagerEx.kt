// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.ex.ProjectManagerEx: adds the default project, the
// template project of the settings folder that is never opened.
package com.intellij.openapi.project.ex

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import java.nio.file.Path

@Service(Service.Level.APP)
open class ProjectManagerEx : ProjectManager() {
  override val defaultProject: Project by lazy {
    ProjectImpl(Path.of(PathManager.getConfigPath(), "default"), ApplicationManager.getApplication() as ApplicationImpl)
  }

  /** Opens the folder [projectStoreBaseDir] as [options] say, among the projects of [ProjectManager.getInstance]. */
  suspend fun openProjectAsync(projectStoreBaseDir: Path, options: com.intellij.ide.impl.OpenProjectTask = com.intellij.ide.impl.OpenProjectTask()): Project? {
    val manager = ProjectManager.getInstance()
    options.projectToClose?.let(manager::closeProject)
    return manager.openProject(projectStoreBaseDir.toString()) { options.beforeOpen?.invoke(it) }
  }

  companion object {
    @JvmStatic fun getInstanceEx(): ProjectManagerEx = service()
  }
}
