/*
 * Runs when a project that the Lume provider accepts starts up. It makes sure local.properties has
 * sdk.dir, then subscribes to background file changes so that edits to lightbuild yaml files
 * inside the project request a sync. It requests an initial sync only if the project is not being
 * created as new and no sync result is known yet. When that sync's future produces its result, the
 * project-level service completes its Job, which releases callers suspended in await(). The
 * listener is registered before those early returns, so later yaml edits still request syncs even
 * when the initial sync is skipped.
 */
package com.android.tools.idea.projectsystem.lume.startup

import com.android.tools.idea.concurrency.FutureUtils
import com.android.tools.idea.projectsystem.ProjectSystemService
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.lume.LumeProjectSystem
import com.android.tools.idea.projectsystem.lume.LumeProjectSystemProvider
import com.android.tools.idea.projectsystem.lume.LumeSyncFileUtils
import com.android.tools.idea.sdk.IdeSdks
import com.intellij.openapi.application.backgroundWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.findOrCreateFile
import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.warn
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Properties
import kotlinx.coroutines.Job
import org.jetbrains.ide.PooledThreadExecutor
import org.jetbrains.kotlin.konan.properties.hasProperty

/**
 * A [ProjectActivity] responsible for starting a project sync on a project using the Lume project
 * system.
 */
class LumeProjectSyncStartupActivity : ProjectActivity {

  override suspend fun execute(project: Project) {
    if (LumeProjectSystemProvider().isApplicable(project).not()) return
    val projectSystem = ProjectSystemService.getInstance(project).projectSystem as LumeProjectSystem
    // Without a base path the activity does nothing at all: no local.properties handling, no
    // listener and no sync.
    val basePath =
      project.basePath
        ?: run {
          return
        }
    attemptToEnsureGradlePropertiesExists(basePath)
    val syncManager = projectSystem.syncManager
    val bus = project.messageBus.connect()
    bus.subscribe(
      VirtualFileManager.VFS_CHANGES_BG,
      object : BulkFileListenerBackgroundable {
        override fun after(events: MutableList<out VFileEvent>) {
          // While a new project is being initialized, file events are ignored entirely, so setup
          // writes do not trigger syncs.
          if (
            project.getUserData(LumeSyncFileUtils.NEW_PROJECT_INITIALIZING_KEY) == true
          ) {
            return
          }
          // Events with no file, with another name, or with a file outside the project content are
          // skipped. The first matching event requests one sync and leaves the method, so a batch
          // that touches several yaml files produces a single request.
          events.forEach { event ->
            event.file
              ?.takeIf { it.name == "lightbuild.yaml" || it.name == "project.lightbuild.yaml" }
              ?.takeIf { ProjectFileIndex.getInstance(project).isInProject(it) } ?: return@forEach
            syncManager.requestSyncProject(ProjectSystemSyncManager.SyncReason.PROJECT_MODIFIED)
            return
          }
        }
      },
    )

    // In this case, and in the next check, this activity never completes the service's Job.
    if (project.getUserData(LumeSyncFileUtils.NEW_PROJECT_INITIALIZING_KEY) == true) {
      return
    }

    // A result other than UNKNOWN means a sync outcome already exists, so the load-time sync is
    // not repeated.
    if (syncManager.lastSyncResult != ProjectSystemSyncManager.SyncResult.UNKNOWN) {
      return
    }

    val future = syncManager.requestSyncProject(ProjectSystemSyncManager.SyncReason.PROJECT_LOADED)

    @Suppress("UnstableApiUsage")
    FutureUtils.transform(future, PooledThreadExecutor.INSTANCE) {
      LumeProjectSyncStartupActivityService.getInstance(project).complete()
    }
  }

  /**
   * Ensures the project's 'local.properties' file exists and sets 'sdk.dir' to the IDE's Android
   * SDK path if it is not already set.
   */
  private suspend fun attemptToEnsureGradlePropertiesExists(basePath: String) {
    // A write action is used because the file may be created and then rewritten.
    backgroundWriteAction {
      val projectBase =
        LocalFileSystem.getInstance().findFileByPath(basePath)
          ?: run {
            getLogger<LumeProjectSyncStartupActivity>().warn { "Failed to find project base path $basePath" }
            return@backgroundWriteAction
          }
      // A missing file is created empty, loads no entries, and so always gets sdk.dir added if the
      // IDE knows an SDK path.
      val localProperties = projectBase.findOrCreateFile("local.properties")
      val properties = Properties()
      try {
        InputStreamReader(localProperties.inputStream, StandardCharsets.UTF_8).use {
          properties.load(it)
        }
      } catch (e: Exception) {
        getLogger<LumeProjectSyncStartupActivity>().warn { "Failed to parse local.properties file $localProperties due to $e" }
        return@backgroundWriteAction
      }
      // An existing sdk.dir is never overwritten. If the IDE has no SDK path, nothing is written,
      // even if the file was just created empty.
      if (properties.hasProperty("sdk.dir").not()) {
        properties["sdk.dir"] = IdeSdks.getInstance().androidSdkPath?.path ?: return@backgroundWriteAction
        localProperties.getOutputStream(LumeProjectSyncStartupActivity::class.java).use {
          // This rewrites the whole file with all loaded entries plus sdk.dir, under the header
          // lines and the timestamp comment that Properties.store adds.
          properties.store(
            it,
            listOf(
                "# This file must *NOT* be checked into Version Control Systems,",
                "# as it contains information specific to your local configuration.",
                "",
                "# Location of the SDK. This is only used by Gradle.",
                "# For customization when using a Version Control System, please read the",
                "# header note.",
              )
              .joinToString(System.lineSeparator()),
          )
        }
      }
    }
  }

  /**
   * Service responsible for signaling when the [LumeProjectSyncStartupActivity] has completed
   * project sync.
   */
  @Service(Service.Level.PROJECT)
  class LumeProjectSyncStartupActivityService(project: Project) {

    companion object {

      /** Gets the [LumeProjectSyncStartupActivityService] for [project]. */
      @JvmStatic
      fun getInstance(project: Project): LumeProjectSyncStartupActivityService {
        // There is one instance per project, so the activity and awaiting callers share the same
        // Job.
        return project.service<LumeProjectSyncStartupActivityService>()
      }
    }

    /**
     * The Job has no parent and can complete only once. Later calls to complete() return false.
     */
    private val job = Job()

    /**
     * Suspends until the first project sync after the project has been loaded has completed.
     */
    suspend fun await(): Unit = job.join()

    /** Attempts to mark [job] as completed. */
    fun complete(): Boolean = job.complete()
  }
}
