package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.BuildGoal
import com.android.tools.asfp.soong.build.BuildGoalsListener
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.build.SoongTaskResult
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/** Runs one goal chunk through Soong; returns [TaskStatus.CANCELLED] if the task was cancelled. */
private suspend fun DependencyBuildService.runBuildTask(
  soong: SoongBuildTask,
  goals: List<BuildGoal>,
  build: SoongExecutionManager,
  queued: SoongJobScheduler.JobHandle,
  title: String,
  listener: BuildGoalsListener,
): TaskStatus {
  // Total output paths across all goals, shown in the console header; for example, goals with 3
  // and 2 paths give "5 artifacts (2 goals)".
  val artifacts = goals.sumOf { it.paths.size }
  val result = try {
    build.run(
      soong,
      queued,
      SoongBuildConsoleView.getInstance(project),
      false,
      title,
      "$title: $artifacts artifacts (${goals.size} goals)...\n",
      listOf(listener),
    )
  }
  catch (cancellation: CancellationException) {
    // Rethrows if this coroutine itself was cancelled, so only a cancellation not aimed at the
    // caller becomes a CANCELLED result.
    currentCoroutineContext().ensureActive()
    SoongTaskResult(soong.taskType, TaskStatus.CANCELLED)
  }
  // Only non-success outcomes are logged.
  if (result.status != TaskStatus.SUCCESS) DependencyBuildService.LOG.info("$title ended with ${result.status}: ${result.error}")
  return result.status
}
