/*
 * Watches the project's file changes after each batch. It asks the sync manager for one
 * file-change sync when a Lightbuild YAML file under the project folder changed.
 */
package com.android.tools.idea.projectsystem.lightbuild.startup

import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystemProviderUtils
import com.android.tools.idea.projectsystem.lightbuild.LightbuildSyncFileUtils
import com.android.tools.idea.projectsystem.lume.sync.LumeProjectSystemSyncManager
import com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.io.File

/** Syncs once per batch of file changes that touches a `lightbuild.yaml` or `project.lightbuild.yaml` of the project. */
internal class LightbuildVfsChangesListener(
  private val project: Project,
  private val syncManager: LumeProjectSystemSyncManager,
) : BulkFileListenerBackgroundable {
  override fun after(events: MutableList<out VFileEvent>) {
    // No sync runs while a new-project wizard is still writing files.
    if (project.getUserData(LightbuildSyncFileUtils.NEW_PROJECT_INITIALIZING_KEY) == true) return
    val root = project.basePath?.let { File(it).absoluteFile } ?: return
    // Only events with a file count. Path.startsWith compares whole path components, so a sibling
    // folder such as /work/app2 is not under /work/app.
    val touched = events.any { event ->
      val file = event.file ?: return@any false
      (file.name == "lightbuild.yaml" || file.name == LightbuildProjectSystemProviderUtils.PROJECT_FILE_NAME) &&
        file.toNioPath().toAbsolutePath().startsWith(root.toPath())
    }
    if (touched) syncManager.syncProject(LightbuildSyncFinishedEvent.Trigger.FILE_CHANGED)
  }
}
