// Stand-in for the IDE's com.android.tools.idea.projectsystem.ProjectSystemSyncUtil: the topic of sync results.
package com.android.tools.idea.projectsystem

import com.intellij.util.messages.Topic

object ProjectSystemSyncUtil {
  @JvmField
  val PROJECT_SYSTEM_SYNC_TOPIC: Topic<ProjectSystemSyncManager.SyncResultListener> =
    Topic.create("Project sync", ProjectSystemSyncManager.SyncResultListener::class.java)
}
