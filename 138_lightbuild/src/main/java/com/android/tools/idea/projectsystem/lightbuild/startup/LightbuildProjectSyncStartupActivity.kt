/*
 * Runs at project startup for projects whose project system is a LightbuildProjectSystem. It adds
 * sdk.dir to local.properties when missing, installs the schema validation sync listener and
 * subscribes a listener for background VFS changes. It then starts a sync only when no sync result
 * is known yet and the project is not being set up as new. A per-project service holds a Job that
 * other code can await. That Job is completed when the startup sync finishes, or by the finally
 * block on every other path, including early returns and exceptions.
 */
package com.android.tools.idea.projectsystem.lightbuild.startup

import com.android.tools.idea.projectsystem.ProjectSystemService
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.LightbuildSyncFileUtils
import com.android.tools.idea.projectsystem.lightbuild.validation.LightbuildSchemaValidationService
import com.android.tools.idea.sdk.IdeSdks
import com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent
import com.intellij.openapi.application.backgroundWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.findOrCreateFile
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.warn
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Properties
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import org.jetbrains.ide.PooledThreadExecutor

/**
 * Initiates a project sync for Lightbuild projects.
 */
class LightbuildProjectSyncStartupActivity : ProjectActivity {
  /**
   * The alreadyFinished flag decides who completes the service: the finally block for a
   * non-Lightbuild project, a null basePath, a new project, an earlier sync result or a thrown
   * exception, and otherwise the sync listener.
   */
  override suspend fun execute(project: Project) {
    val startupActivityService = LightbuildProjectSyncStartupActivityService.getInstance(project)
    var alreadyFinished = false
    try {
      val projectSystem = ProjectSystemService.getInstance(project).projectSystem as? LightbuildProjectSystem ?: return
      val basePath = project.basePath ?: return
      attemptToEnsureGradlePropertiesExists(basePath)
      project.service<LightbuildSchemaValidationService>().installSyncListener()

      val syncManager = projectSystem.getSyncManager()
      // The VFS subscription is made before the early returns below, so file changes are watched
      // even when no startup sync is started.
      val busConnection = project.messageBus.connect()
      busConnection.subscribe(VirtualFileManager.VFS_CHANGES_BG, LightbuildVfsChangesListener(project, syncManager))

      // A lastSyncResult other than UNKNOWN means a sync has already produced a result, so none is
      // started here.
      if (project.getUserData(LightbuildSyncFileUtils.NEW_PROJECT_INITIALIZING_KEY) == true) return
      if (syncManager.lastSyncResult != ProjectSystemSyncManager.SyncResult.UNKNOWN) return

      // From here on the service is completed by the sync listener instead of the finally block.
      alreadyFinished = true
      // The listener runs on the pooled executor once the returned future completes, which
      // releases anyone blocked in the service's await.
      syncManager
          .syncProject(LightbuildSyncFinishedEvent.Trigger.STARTUP_ACTIVITY)
          .addListener({ startupActivityService.complete() }, PooledThreadExecutor.INSTANCE)
    } finally {
      if (!alreadyFinished) {
        startupActivityService.complete()
      }
    }
  }

  @Service(Service.Level.PROJECT)
  class LightbuildProjectSyncStartupActivityService(project: Project) {
    /**
     * The job starts active; await suspends until complete is called and returns at once after
     * that, and extra complete calls have no effect.
     */
    private val job: CompletableJob = Job()
    suspend fun await() { job.join() }
    fun complete() = job.complete()

    companion object {
      @JvmStatic fun getInstance(project: Project): LightbuildProjectSyncStartupActivityService = project.service()
    }
  }

  /**
   * Runs in a background write action, and local.properties is created if absent. If sdk.dir is
   * already set, or the IDE has no SDK path, the file is left unwritten, so a newly created file
   * stays empty.
   */
  private suspend fun attemptToEnsureGradlePropertiesExists(basePath: String) =
    backgroundWriteAction {
      val directory =
        LocalFileSystem.getInstance().findFileByPath(basePath) ?: run {
          getLogger<LightbuildProjectSyncStartupActivity>().warn { "Failed to find project base path $basePath" }
          return@backgroundWriteAction
        }
      val localPropertiesFile = directory.findOrCreateFile("local.properties")
      val props = Properties()
      try {
        // On a parse error this logs and leaves the file alone, so none of its settings is lost.
        InputStreamReader(localPropertiesFile.inputStream, StandardCharsets.UTF_8).use(props::load)
      } catch (e: Exception) {
        getLogger<LightbuildProjectSyncStartupActivity>().warn { "Failed to parse local.properties file $localPropertiesFile due to $e" }
        return@backgroundWriteAction
      }
      // Properties.store rewrites the whole file: every loaded key is written back, but the file's
      // earlier comments and key order are lost. The new header comments and a date comment line
      // are written above the keys.
      if (props.getProperty("sdk.dir") == null) {
        props["sdk.dir"] = IdeSdks.getInstance().androidSdkPath?.path ?: return@backgroundWriteAction
        localPropertiesFile.getOutputStream(LightbuildProjectSyncStartupActivity::class.java).use { outputStream ->
          val comments = listOf("# This file must *NOT* be checked into Version Control Systems,",
                                "# as it contains information specific to your local configuration.",
                                "",
                                "# Location of the SDK. This is only used by Gradle.",
                                "# For customization when using a Version Control System, please read the",
                                "# header note.").joinToString(System.lineSeparator())
          props.store(outputStream, comments)
        }
      }
    }
}
