// Stand-in for the IntelliJ Platform's com.intellij.platform.PlatformProjectConfigurator: the directory project
// configurator that gives a folder opened as a plain project, with no modules, one module named after the folder whose
// content root is the folder.
package com.intellij.platform

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import java.nio.file.Files
import java.nio.file.Path

object PlatformProjectConfigurator {
  /**
   * The files of the build systems whose sync makes a folder's modules in this host (Gradle's, the platform checkout's
   * `.asfp-project`): they run as startup activities here, where the platform has them claim the folder when it opens.
   */
  private val BUILD_FILES = listOf("settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts", ".asfp-project")

  /** Gives [project], opened on [baseDir], a module for the folder when it has none and no build system claims it. */
  fun configureProject(project: Project, baseDir: Path) {
    if (ModuleManager.getInstance(project).modules.isNotEmpty() || BUILD_FILES.any { Files.exists(baseDir.resolve(it)) }) return
    WorkspaceModel.getInstance(project).updateProjectModel("Directory project") { storage ->
      storage.addEntity(ModuleEntity(baseDir.fileName?.toString() ?: project.name, emptyList(), NonPersistentEntitySource).apply {
        contentRoots += ModuleEntity.ContentRoot(baseDir, emptyList())
      })
    }
  }
}
