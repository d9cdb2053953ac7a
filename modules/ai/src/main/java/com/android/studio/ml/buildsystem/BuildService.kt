package com.android.studio.ml.buildsystem

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/** What agents ask of the project's build system: a sync, and a build whose events they follow. */
interface BuildService {
  suspend fun requestSync(project: Project): SyncResult

  fun initiateBuildAndStreamEvents(project: Project): Flow<BuildEvent>
}
