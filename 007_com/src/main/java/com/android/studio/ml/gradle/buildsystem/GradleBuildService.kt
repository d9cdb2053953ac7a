/*
 * Implements the build service for Gradle. Sync requests go to the project's sync manager, and its
 * many results collapse into SUCCEEDED, FAILED or UNKNOWN. A build finds a Gradle path, picks
 * assemble tasks for that path and returns the executor's event flow.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.android.studio.ml.buildsystem.BuildService
import com.android.studio.ml.buildsystem.SyncResult
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.getSyncManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.guava.await

/** Gradle implementation of [BuildService]. */
class GradleBuildService : BuildService {
  /**
   * One executor per service instance, shared by every build it starts.
   */
  private val gradleTaskExecutor = GradleTaskExecutorImpl()

  override suspend fun requestSync(project: Project): SyncResult {
    val syncResult =
      project.getSyncManager().requestSyncProject(ProjectSystemSyncManager.SyncReason.AGENT_REQUESTED).await()
    // A plain SKIPPED counts as success, while SKIPPED_OUT_OF_DATE and
    // SKIPPED_DUE_TO_AUTO_SYNC_DISABLED count as failure; any value not listed maps to UNKNOWN.
    return when (syncResult) {
      ProjectSystemSyncManager.SyncResult.SUCCESS -> SyncResult.SUCCEEDED
      ProjectSystemSyncManager.SyncResult.SKIPPED -> SyncResult.SUCCEEDED
      ProjectSystemSyncManager.SyncResult.FAILURE,
      ProjectSystemSyncManager.SyncResult.CANCELLED,
      ProjectSystemSyncManager.SyncResult.PARTIAL_SUCCESS -> SyncResult.FAILED
      ProjectSystemSyncManager.SyncResult.SKIPPED_OUT_OF_DATE,
      ProjectSystemSyncManager.SyncResult.SKIPPED_DUE_TO_AUTO_SYNC_DISABLED -> SyncResult.FAILED
      else -> SyncResult.UNKNOWN
    }
  }

  /**
   * Nothing here catches exceptions from the path or task finders, so they reach the caller.
   */
  override fun initiateBuildAndStreamEvents(project: Project): Flow<BuildEvent> {
    // Build file path.
    val path = GradlePathFinder.suggestGradlePathForAgent(project)

    // Assemble tasks for that path.
    val gradleTasks = GradleTaskFinder(project).suggestAssembleTasksForAgent(path)

    // Execute for Event Parsing.
    return gradleTaskExecutor.execute(project, gradleTasks, path)
  }
}
