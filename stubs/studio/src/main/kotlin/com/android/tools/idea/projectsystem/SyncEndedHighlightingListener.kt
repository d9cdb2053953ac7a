// Stand-in for the IDE's part that highlights the open files again when a project system's sync ends (a project
// listener on PROJECT_SYSTEM_SYNC_TOPIC): the highlighting then sees the model the sync left.
package com.android.tools.idea.projectsystem

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.project.Project

class SyncEndedHighlightingListener(private val project: Project) : ProjectSystemSyncManager.SyncResultListener {
  override fun syncEnded(result: ProjectSystemSyncManager.SyncResult) = DaemonCodeAnalyzer.getInstance(project).restart("Project sync ended")
}
