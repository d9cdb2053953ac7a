package com.android.studio.ml.gradle.buildsystem

import com.intellij.openapi.project.Project
import java.nio.file.Path

/** Finds the Gradle tasks an agent runs. */
class GradleTaskFinder(private val project: Project) {
  /**
   * The tasks that assemble each Gradle project's main artifact (its selected variant's, for an Android one) in [path],
   * with [includeTest] also those of its test source sets.
   */
  fun suggestAssembleTasksForAgent(path: Path, includeTest: Boolean = false): List<String> =
    buildModulesMap(project).filterValues { it.rootModule.linkedProjectPath?.let { dir -> Path.of(dir).startsWith(path) } ?: false }
      .flatMap { (gradlePath, projectData) ->
        projectData.sourceSetModules.filter { it.sourceSetName == "main" || includeTest }
          .mapNotNull { sourceSet -> sourceSet.findTasksData().assembleTask?.let { fullTaskPath(gradlePath, it) } }
      }
}
