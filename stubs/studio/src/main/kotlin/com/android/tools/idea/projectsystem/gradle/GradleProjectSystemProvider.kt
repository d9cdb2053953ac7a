// Stand-in for the IDE's com.android.tools.idea.projectsystem.gradle.GradleProjectSystemProvider: the project system of
// a folder holding a Gradle build (settings.gradle(.kts)), ahead of the providers that the plug-ins register last.
package com.android.tools.idea.projectsystem.gradle

import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.AndroidProjectSystemProvider
import com.android.tools.idea.projectsystem.ProjectSystemService
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import java.io.File

class GradleProjectSystemProvider : AndroidProjectSystemProvider {
  override val id: String = ProjectSystemService.GRADLE_PROJECT_SYSTEM_ID

  override fun isApplicable(project: Project): Boolean =
    listOf("settings.gradle", "settings.gradle.kts").any { File(project.basePath ?: return false, it).isFile }

  override fun projectSystemFactory(project: Project): AndroidProjectSystem = object : AndroidProjectSystem {
    override val project: Project = project

    /** A module with the Android model of the Gradle sync makes an Android project. */
    override fun isAndroidProject(): Boolean = ModuleManager.getInstance(project).modules.any { GradleAndroidModel.get(it) != null }
  }
}
