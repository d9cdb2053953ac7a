package com.android.studio.ml.gradle.buildsystem

import com.intellij.openapi.project.Project
import java.nio.file.Path

/** Finds the Gradle tasks an agent runs. */
class GradleTaskFinder(private val project: Project) {
  /** The tasks that assemble each Gradle project's main artifact (its selected variant's, for an Android one) in [path]. */
  fun suggestAssembleTasksForAgent(path: Path): List<String> =
    buildModulesMap(project).filterValues { it.rootModule.linkedProjectPath?.let { dir -> Path.of(dir).startsWith(path) } ?: false }
      .mapNotNull { (gradlePath, projectData) ->
        projectData.sourceSetModules.firstOrNull { it.sourceSetName == "main" }?.findTasksData()?.assembleTask?.let { fullTaskPath(gradlePath, it) }
      }
}
