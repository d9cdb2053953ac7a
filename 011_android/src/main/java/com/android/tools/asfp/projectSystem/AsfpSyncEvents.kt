package com.android.tools.asfp.projectSystem

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.projectSystem.preview.AsfpPreviewStateCache
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmStatic

@StabilityInferred(parameters = 1)
object AsfpSyncEvents {
  @JvmStatic fun syncStarted(project: Project) {
    if (project.isDisposed) return
    val s = project.service<State>()
    // Writes take the same lock as syncSkippedIfUnknown, so its check of both fields sees a
    // consistent pair.
    synchronized(s) { s.inProgress.set(true) }
  }

  @JvmStatic fun syncAborted(project: Project) {
    if (project.isDisposed) return
    val s = project.service<State>()
    synchronized(s) { s.inProgress.set(false) }
  }

  /**
   * Publishes a SKIPPED sync end when no sync is in progress and none has finished yet, so
   * observers waiting for a sync to finish are not left waiting.
   * A no-op while a sync is in progress or after one has ended.
   */
  @JvmStatic fun syncSkippedIfUnknown(project: Project) {
    if (project.isDisposed) return
    val s = project.service<State>()
    // Only the first caller that finds no sync running and an UNKNOWN result publishes. The
    // publish happens outside the lock so listeners never run while it is held.
    val publishSkippedEnd = synchronized(s) {
      if (s.inProgress.get() ||
        s.lastResult.get() != ProjectSystemSyncManager.SyncResult.UNKNOWN) {
        false
      } else {
        s.lastResult.set(ProjectSystemSyncManager.SyncResult.SKIPPED)
        true
      }
    }
    if (publishSkippedEnd) publishSyncEnded(project, ProjectSystemSyncManager.SyncResult.SKIPPED)
  }

  /**
   * Called once the model has been applied: prepares the AARs, refreshes the generated manifests
   * in the VFS and rebuilds the package index.
   */
  @JvmStatic fun modelApplied(project: Project) {
    if (project.isDisposed) return
    val idx = AsfpPackageIndex.getInstance(project)
    idx.prepareAarsOnSync()
    idx.refreshGeneratedManifestsInVfs()
    idx.invalidate()
  }

  @JvmStatic
  fun syncEnded(project: Project, result: ProjectSystemSyncManager.SyncResult) {
    if (project.isDisposed) return
    val s = project.service<State>()
    // Both fields change under one lock, so a SKIPPED end cannot be published after a real result
    // is stored.
    synchronized(s) { s.inProgress.set(false); s.lastResult.set(result) }
    publishSyncEnded(project, result)
  }

  private fun publishSyncEnded(project: Project, result: ProjectSystemSyncManager.SyncResult) {
    try {
      AsfpPackageIndex.getInstance(project).apply {
        // AAR preparation runs only after a successful sync; other results only rebuild the index.
        if (result == ProjectSystemSyncManager.SyncResult.SUCCESS) {
          // Prepare the AARs and refresh the generated manifests before rebuilding the index.
          prepareAarsOnSync()
          refreshGeneratedManifestsInVfs()
        }
        invalidate()
      }
      AsfpPreviewStateCache.getInstance(project).onSyncEnded()
    } finally {
      // Publish even if the work above fails, so observers waiting on the topic are released.
      project.messageBus.syncPublisher(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC)
        .syncEnded(result)
    }
  }

  @JvmStatic fun isSyncInProgress(project: Project): Boolean {
    // A disposed project reports no sync without touching its service.
    if (project.isDisposed) return false
    return project.service<State>().inProgress.get()
  }
  @JvmStatic fun getLastSyncResult(project: Project): ProjectSystemSyncManager.SyncResult =
    if (project.isDisposed) ProjectSystemSyncManager.SyncResult.UNKNOWN
    else project.service<State>().lastResult.get()

  @Service(Service.Level.PROJECT)
  class State {
    val inProgress = AtomicBoolean(false)
    val lastResult = AtomicReference(ProjectSystemSyncManager.SyncResult.UNKNOWN)
  }
}
