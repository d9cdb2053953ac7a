// Stand-in for the IDE's Project.getSyncManager(): the project's sync; here the Gradle sync of a project whose folder
// holds a settings.gradle(.kts) (GradleSyncInvoker), and for any other project a sync that has nothing to do (skipped).
package com.android.tools.idea.projectsystem

import com.android.tools.idea.gradle.project.sync.GradleProjectFiles
import com.android.tools.idea.gradle.project.sync.GradleSyncInvoker
import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.project.Project
import java.io.File

fun Project.getSyncManager(): ProjectSystemSyncManager = object : ProjectSystemSyncManager {
  private val project = this@getSyncManager
  private val isGradle get() = project.basePath?.let { GradleProjectFiles(File(it)).settingsFile } != null

  override fun requestSyncProject(reason: ProjectSystemSyncManager.SyncReason): ListenableFuture<ProjectSystemSyncManager.SyncResult> {
    if (!isGradle) return Futures.immediateFuture(ProjectSystemSyncManager.SyncResult.SKIPPED)
    GradleSyncInvoker.getInstance().requestProjectSync(project)
    // The future is already done when returned and holds the result as of this call, unlike the
    // IDE's Gradle sync manager, whose future completes when the sync ends.
    return Futures.immediateFuture(lastSyncResult)
  }

  override fun isSyncInProgress() = GradleSyncState.getInstance(project).isSyncInProgress()

  override fun isSyncNeeded() = isGradle && GradleSyncState.getInstance(project).isSyncNeeded() == com.intellij.util.ThreeState.YES

  override fun getLastSyncResult(): ProjectSystemSyncManager.SyncResult = when {
    !isGradle -> ProjectSystemSyncManager.SyncResult.UNKNOWN
    GradleSyncState.getInstance(project).lastSyncFailed() -> ProjectSystemSyncManager.SyncResult.FAILURE
    GradleSyncState.getInstance(project).isSyncNeeded() == com.intellij.util.ThreeState.YES -> ProjectSystemSyncManager.SyncResult.UNKNOWN
    else -> ProjectSystemSyncManager.SyncResult.SUCCESS
  }
}
