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

  /** Makes the project of the folder [projectStoreBaseDir] (created if missing); the host opens it at once, running
   *  its startup activities, as it has no closed projects. */
  fun newProject(projectStoreBaseDir: Path, options: com.intellij.ide.impl.OpenProjectTask): Project? {
    java.nio.file.Files.createDirectories(projectStoreBaseDir)
    return ProjectManager.getInstance().openProject(projectStoreBaseDir.toString()) { options.beforeOpen?.invoke(it) }
  }

  /** Opens [projectStoreBaseDir]: the project of [options] when it was made already, else a new one. */
  fun openProject(projectStoreBaseDir: Path, options: com.intellij.ide.impl.OpenProjectTask): Project? {
    val project = options.project?.takeIf { it in ProjectManager.getInstance().openProjects } ?: newProject(projectStoreBaseDir, options)
    // A project opened while the IDE shows windows gets its own window.
    if (project != null && com.intellij.idea.Main.windowsShown) {
      javax.swing.SwingUtilities.invokeLater { com.intellij.idea.Main.showWindow(project, null) }
    }
    return project
  }

  companion object {
    @JvmStatic fun getInstanceEx(): ProjectManagerEx = service()
  }
}
