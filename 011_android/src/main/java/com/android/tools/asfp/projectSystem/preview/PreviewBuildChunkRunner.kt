/*
 * Builds one chunk of preview goals. It collects the goal names, has SoongBuildTask put them in a
 * goals file, and runs the resulting task through the execution manager under the given job handle
 * and console. Process events go to the caller's listener, and the run's status is returned
 * unchanged.
 */
package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.soong.build.BuildGoal
import com.android.tools.asfp.soong.build.BuildGoalsListener
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.intellij.openapi.project.Project

/**
 * Runs one chunk of [BuildGoal] through [SoongExecutionManager] and returns the resulting status.
 */
class PreviewBuildChunkRunner(
  private val project: Project,
  private val executionManager: SoongExecutionManager,
  private val handle: SoongJobScheduler.JobHandle,
  private val consoleView: SoongBuildConsoleView,
) {
  suspend operator fun invoke(chunk: List<BuildGoal>, listener: BuildGoalsListener): TaskStatus {
    // Only goal names reach the goals file. Any other BuildGoal data is not passed on.
    val goalNames = chunk.map { it.name }
    // The task exists only inside withGoalsFile's block, so the run is started from within it.
    val buildResult =
      SoongBuildTask.withGoalsFile(project, goalNames) { task ->
        executionManager.run(
          task = task,
          job = handle,
          consoleView = consoleView,
          title = AsfpBuildSystemFilePreviewServices.PREVIEW_BUILD_TITLE,
          message = "Building preview dependencies...\n",
          processListeners = listOf(listener),
        )
      }
    return buildResult.status
  }
}
