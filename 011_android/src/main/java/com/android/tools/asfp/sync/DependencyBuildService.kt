package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.toolwindow.notifySoongTaskInProgress
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.notification.Notification
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting

/**
 * Builds the generated files of requested modules and declares them in the IDE.
 */
@Service(Service.Level.PROJECT)
class DependencyBuildService(private val project: Project, private val scope: CoroutineScope) {
  private val syncStorage
    get() = SoongSyncManager.getInstance(project).syncStorage
  private val outcomes
    get() = syncStorage.dependencyOutcomes
  private val projectState
    get() = PerModuleProjectState.getInstance(project)
  private val scheduler
    get() = SoongJobScheduler.getInstance(project)

  /**
   * A pending request: the scheduled job and the modules collected for it, each mapped to
   * whether it was requested as a processor.
   */
  private class QueuedRequest(val job: SoongJobScheduler.SoongJob) {
    val modules = linkedMapOf<String, Boolean>()
  }

  // Guards the queued request and [modulesLackingFiles].
  private val lock = Any()

  // The request collecting modules for the pending job, or null.
  private var queued: QueuedRequest? = null

  private var building = emptySet<String>()

  internal var following = emptySet<String>()

  @Volatile
  private var stateCache: StateCache? = null

  internal val modulesLackingFiles: MutableSet<String> = HashSet()

  // Interval between checks for generated files on disk; overridable for tests.
  @VisibleForTesting
  internal var filesCheckIntervalMs = FILES_CHECK_INTERVAL_MS

  private var loading: Deferred<Unit>? = null

  private var redeclaring: Deferred<Unit>? = null

  @Volatile
  private var failedLoadJdeps: Long? = null

  @Volatile
  private var lastCheck: GraphCheck? = null

  @Volatile
  private var lastGraphCheck = 0L

  private var buildNotification: Notification? = null

  /**
   * Adds [ideModules] and [processors] to the pending build request. Returns false if the job
   * could not be scheduled.
   */
  fun request(ideModules: Collection<String>, processors: Collection<String> = emptyList()): Boolean {
    synchronized(lock) {
      // Submitting under the lock lets a request join the job that is still pending: when the
      // scheduler hands back the same job, its modules are merged into one build.
      val submission = scheduler.submit(SoongJobScheduler.Kind.REQUEST, TITLE) { runRequest(it) }
      val item = submission.job
      if (item == null) {
        if (submission.refusal == SoongJobScheduler.Refusal.BUSY) notifySoongTaskInProgress(project)
        return false
      }

      // A different job means the earlier one has started or finished, so a fresh collection
      // replaces it.
      val entry = queued?.takeIf { it.job === item } ?: QueuedRequest(item).also { request ->
        queued = request
        item.done.invokeOnCompletion {
          synchronized(lock) {
            // Only the request belonging to this job is cleared, so a newer queued request is
            // never dropped.
            if (queued === request) queued = null
          }
        }
      }

      // putIfAbsent keeps a module already requested as a processor from being downgraded to
      // false.
      ideModules.forEach { entry.modules.putIfAbsent(it, false) }
      // Requesting a module as a processor always upgrades it to true, even if it was queued
      // plainly.
      processors.forEach { entry.modules[it] = true }
      return true
    }
  }

  /** Removes all the generated outcomes and takes out all the generated files from the IDE. */
  @VisibleForTesting
  suspend fun unloadGeneratedFiles(): Boolean {
    val submission = scheduler.submit(SoongJobScheduler.Kind.UNLOAD, "Unloading generated files", false) {
      runUnload()
    }

    if (!submission.accepted) return false
    submission.done.await()
    return true
  }

  private suspend fun runUnload() {
    updatingProject("Unloading generated files") {
      projectState.lock.withLock {
        // The model is loaded before the outcomes are cleared. Redeclaring it afterwards takes the
        // generated files out of the IDE; with no loaded model, nothing is declared.
        val loaded = loadLocked()
        syncStorage.requestedModules.clear()
        outcomes.clear()
        forgetFilesOnDisk()
        synchronized(lock) {
          modulesLackingFiles.clear()
        }
        loaded?.let { declareLocked(it.model) }
      }
    }

    // Restarts analysis so open files are highlighted again without the unloaded files.
    DaemonCodeAnalyzer.getInstance(project).restart("Generated files unloaded")
  }

  /** Unloads the generated files. */
  fun unload() {
    scope.launch { unloadGeneratedFiles() }
  }

  companion object {
    internal val LOG = Logger.getInstance(DependencyBuildService::class.java)

    private const val TITLE = "Building generated files"
    private const val FILES_CHECK_INTERVAL_MS = 5_000L

    private const val GRAPH_CHECK_INTERVAL_MS = 5_000L

    /** Notification group ID. */
    const val BUILD_NOTIFICATION_GROUP = "Asfp Info"

    /**
     * Truncates to whole seconds with a floor of one: 2,500 ms gives 2 s, and 300 ms gives 1 s.
     */
    @VisibleForTesting fun formatSeconds(millis: Long): String =
      StringUtil.formatDuration(maxOf(1L, millis / 1000) * 1000)

    fun getInstance(project: Project): DependencyBuildService = project.service()
  }
}
