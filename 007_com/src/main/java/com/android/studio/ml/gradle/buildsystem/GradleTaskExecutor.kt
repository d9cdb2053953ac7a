package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.intellij.openapi.project.Project

import java.nio.file.Path

import kotlinx.coroutines.flow.Flow

/**
 * An interface of utility classes to execute Gradle tasks.
 */
interface GradleTaskExecutor {
  companion object {
    /**
     * Returns a new instance on each call, so callers never share an executor.
     */
    fun getInstance(): GradleTaskExecutor =
      GradleTaskExecutorImpl()
  }

  /**
   * Executes `gradleTasks` on the Gradle build system which the root project is located at `path` and
   * returns a flow of [BuildEvent]s from the build system about the execution status.
   */
  fun execute(project: Project, gradleTasks: List<String>, path: Path): Flow<BuildEvent>
}
