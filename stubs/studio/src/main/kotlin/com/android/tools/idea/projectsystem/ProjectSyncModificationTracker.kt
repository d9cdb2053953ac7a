// Stand-in for Android Studio's com.android.tools.idea.projectsystem.ProjectSyncModificationTracker: a project's
// tracker that changes on each sync (the project system's sync listeners count them, and so does each sync result
// published on PROJECT_SYSTEM_SYNC_TOPIC).
package com.android.tools.idea.projectsystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SimpleModificationTracker

class ProjectSyncModificationTracker private constructor(project: Project) : SimpleModificationTracker() {
  init {
    project.messageBus.connect().subscribe(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC, ProjectSystemSyncManager.SyncResultListener { incModificationCount() })
  }

  companion object {
    private val trackers = java.util.concurrent.ConcurrentHashMap<Project, ProjectSyncModificationTracker>()

    @JvmStatic
    fun getInstance(project: Project): ProjectSyncModificationTracker = trackers.getOrPut(project) { ProjectSyncModificationTracker(project) }
  }
}
