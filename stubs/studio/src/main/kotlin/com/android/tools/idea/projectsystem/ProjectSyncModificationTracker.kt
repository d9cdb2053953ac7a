// Stand-in for the IDE's com.android.tools.idea.projectsystem.ProjectSyncModificationTracker: counts the project's
// finished syncs (the results published on PROJECT_SYSTEM_SYNC_TOPIC).
package com.android.tools.idea.projectsystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import java.util.concurrent.atomic.AtomicLong

class ProjectSyncModificationTracker private constructor(project: Project) : ModificationTracker {
  private val syncs = AtomicLong()
  override val modificationCount: Long get() = syncs.get()

  init {
    project.messageBus.connect().subscribe(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC, ProjectSystemSyncManager.SyncResultListener { syncs.incrementAndGet() })
  }

  companion object {
    private val trackers = java.util.WeakHashMap<Project, ProjectSyncModificationTracker>()

    @JvmStatic fun getInstance(project: Project): ProjectSyncModificationTracker =
      synchronized(trackers) { trackers.getOrPut(project) { ProjectSyncModificationTracker(project) } }
  }
}
