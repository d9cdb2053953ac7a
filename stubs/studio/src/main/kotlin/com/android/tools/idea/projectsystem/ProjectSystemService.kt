// Stand-in for the IDE's com.android.tools.idea.projectsystem.ProjectSystemService: holds the project's project
// system, made by the first applicable provider, else a plain default one.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ProjectSystemService(val project: Project) {
  val projectSystem: AndroidProjectSystem by lazy {
    val providers = AndroidProjectSystemProvider.EP_NAME.extensionList
    (providers.firstOrNull { it.id == providerId } ?: providers.firstOrNull { it.isApplicable(project) })?.projectSystemFactory(project)
      ?: object : AndroidProjectSystem {
        override val project: Project get() = this@ProjectSystemService.project
      }
  }

  /** The id of the provider that the project was opened with, which then gives its project system. */
  @Volatile
  private var providerId: String? = null

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectSystemService = project.getService(ProjectSystemService::class.java)

    /** Opening a project with this task gives it the project system of the provider [providerId]. */
    @JvmStatic
    fun projectSystemOpenProjectTask(providerId: String, forceOpenInNewFrame: Boolean, projectToClose: Project?) =
      com.intellij.ide.impl.OpenProjectTask(forceOpenInNewFrame, projectToClose) { getInstance(it).providerId = providerId }
  }
}
