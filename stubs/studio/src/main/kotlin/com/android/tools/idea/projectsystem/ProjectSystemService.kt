// Stand-in for the IDE's com.android.tools.idea.projectsystem.ProjectSystemService: holds the project's project
// system, made by the first applicable provider, else a plain default one.
package com.android.tools.idea.projectsystem

import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ProjectSystemService(val project: Project) {
  val projectSystem: AndroidProjectSystem by lazy {
    val providers = AndroidProjectSystemProvider.EP_NAME.extensionList
    (providers.firstOrNull { it.id == providerId } ?: providers.firstOrNull { it.isApplicable(project) })?.projectSystemFactory(project)
      ?: object : AndroidProjectSystem {
        override val project: Project get() = this@ProjectSystemService.project

        /** A module with the Android model of the Gradle sync makes an Android project. */
        override fun isAndroidProject(): Boolean =
          ModuleManager.getInstance(project).modules.any { GradleAndroidModel.get(it) != null }
      }
  }

  /** The id of the provider that the project was opened with, which then gives its project system. */
  @Volatile
  private var providerId: String? = null

  /** The service's state: the id of the project system's provider. */
  class State(val providerId: String?)

  /**
   * The provider the project was opened with, else the first applicable one; with none, a folder holding a Gradle
   * build (settings.gradle(.kts)) has the IDE's default, Gradle project system.
   */
  val state: State?
    get() = State(
      providerId ?: AndroidProjectSystemProvider.EP_NAME.extensionList.firstOrNull { it.isApplicable(project) }?.id
        ?: GRADLE_PROJECT_SYSTEM_ID.takeIf {
          listOf("settings.gradle", "settings.gradle.kts").any { java.io.File(project.basePath ?: return@any false, it).isFile }
        }
    )

  companion object {
    const val GRADLE_PROJECT_SYSTEM_ID = "com.android.tools.idea.GradleProjectSystem"

    @JvmStatic fun getInstance(project: Project): ProjectSystemService = project.getService(ProjectSystemService::class.java)

    /** Opening a project with this task gives it the project system of the provider [providerId]. */
    @JvmStatic
    fun projectSystemOpenProjectTask(providerId: String, forceOpenInNewFrame: Boolean, projectToClose: Project?) =
      com.intellij.ide.impl.OpenProjectTask(forceOpenInNewFrame, projectToClose) { getInstance(it).providerId = providerId }
  }
}
