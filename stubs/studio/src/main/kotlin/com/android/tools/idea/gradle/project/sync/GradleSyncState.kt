// Stand-in for the IDE's GradleSyncState: whether a project's Gradle sync runs, failed, or is needed.
package com.android.tools.idea.gradle.project.sync

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState

@Service(Service.Level.PROJECT)
class GradleSyncState(private val project: Project) {
  @Volatile private var inProgress = false
  @Volatile private var failed = false
  @Volatile private var synced = false

  /** Why the last sync failed, or null. */
  @Volatile var lastSyncFailure: String? = null
    private set

  fun isSyncInProgress(): Boolean = inProgress

  fun lastSyncFailed(): Boolean = failed

  /** Yes until a sync has run. */
  fun isSyncNeeded(): ThreeState = if (synced || inProgress) ThreeState.NO else ThreeState.YES

  fun syncStarted() {
    inProgress = true
  }

  fun syncSucceeded() {
    inProgress = false; failed = false; synced = true; lastSyncFailure = null
  }

  fun syncFailed(message: String) {
    inProgress = false; failed = true; synced = true; lastSyncFailure = message
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): GradleSyncState = project.getService(GradleSyncState::class.java)
  }
}
