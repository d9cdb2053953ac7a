package com.android.tools.asfp.sync

import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.projectSystem.AsfpSyncEvents
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import com.android.tools.asfp.soong.permodule.BuildPass
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.android.tools.asfp.soong.permodule.buildTargets
import com.android.tools.asfp.soong.permodule.resolutionClosure
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.PROJECT)
class DependencyBuildService(private val project: Project) {

  private val lock = Any()

  /** The most recent queued request; cleared once its job completes. */
  private var queued: QueuedRequest? = null

  /**
   * IDE modules whose dependency build ended without declaring them; a later check re-resolves just
   * these instead of re-checking the whole project.
   */
  private val modulesLackingFiles: MutableSet<String> = HashSet()

  private var loading: Deferred<Unit>? = null
  private var redeclaring: Deferred<Unit>? = null

  /**
   * The jdeps mtime in force when the last load attempt failed, or null once a load succeeds.
   * Reloading waits for jdeps to change instead of retrying on every refresh.
   */
  @Volatile
  private var failedLoadJdeps: Long? = null

  private suspend fun loadProject() {
    // Read before loading, so a failure is tied to the jdeps that was current when the attempt
    // began; a missing file reads as -1.
    val jdeps = jdepsModified()
    AsfpSyncEvents.syncStarted(project)
    try {
      updatingProject("Loading project") {
        getProjectState().lock.withLock { loadLocked() }
      }
      failedLoadJdeps = null
    }
    catch (e: Throwable) {
      // Cancellation is rethrown before recording a failure, so a cancelled load never blocks the
      // next reload until jdeps changes.
      if (e is CancellationException) throw e
      // Remember the failing jdeps so a reload waits for it to change.
      failedLoadJdeps = jdeps
      // Errors are recorded as a failed load like exceptions, but still propagate; only exceptions
      // are logged and swallowed.
      if (e !is Exception) throw e
      LOG.warn("Failed to load the per-module project; retrying when jdeps changes", e)
    }
    finally {
      // End a sync the load left open, e.g. on failure or cancellation.
      if (AsfpSyncEvents.isSyncInProgress(project)) {
        AsfpSyncEvents.syncAborted(project)
      }
    }
  }

  /** Modification time of the soong jdeps file, or -1 if it is unavailable. */
  private fun jdepsModified(): Long =
    lastModifiedMillisOrNull(getAndroidBuildTopPath(project).resolve("out/soong/module_bp_java_deps.json")) ?: -1L

  private suspend fun loadLocked(): PerModuleProjectLoader.Result? {
    getProjectState().result?.let {
      // Already loaded: report the sync as skipped if its outcome is still unknown.
      AsfpSyncEvents.syncSkippedIfUnknown(project)
      return it
    }
    val syncManager = SoongSyncManager.getInstance(project)
    // Without restorable per-module state nothing is loaded and the caller gets null.
    val syncOptions = syncManager.restorablePerModuleState() ?: return null
    if (syncManager.hasSoongModulesInWorkspace()) {
      // When soong modules are already in the workspace, a warm load reuses them and takes over
      // reporting the sync outcome.
      return syncManager.warmLoadLocked(syncOptions)
    }
    val result = loader().load(syncOptions.asfpConfig, syncOptions.mode.lazy)
    // A cold load reports the sync as skipped itself; on failure the finally block aborts it
    // instead.
    AsfpSyncEvents.syncEnded(project, ProjectSystemSyncManager.SyncResult.SKIPPED)
    return result
  }

  internal val loadJob: Deferred<Unit>?
    @VisibleForTesting get() = synchronized(lock) { loading }
  internal val redeclareJob: Deferred<Unit>?
    @VisibleForTesting get() = synchronized(lock) { redeclaring }

  /** True if any of [model]'s build targets for [closureModules] in [pass] is missing under [buildTop]. */
  private fun stateMissing(model: PerModuleProjectModel, closureModules: RequestedModules, buildTop: Path, pass: BuildPass): Boolean =
    buildTargets(model, closureModules, pass).any {
      // Checked per target so a long existence scan over a large closure can be cancelled.
      ProgressManager.checkCanceled()
      !Files.exists(buildTop.resolve(it))
    }

  /** Union of the resolution closures of [modules] in [model]. */
  private fun lacksTargetsClosure(model: PerModuleProjectModel, modules: Collection<String>): RequestedModules {
    val closure = HashSet<String>()
    // The HashSet drops modules shared by several closures, so each appears once in the result.
    modules.forEach { m -> closure.addAll(resolutionClosure(model, m).map { it.name }) }
    return RequestedModules.of(closure)
  }

  companion object {
    fun getInstance(project: Project): DependencyBuildService = project.service()
    private val LOG = Logger.getInstance(DependencyBuildService::class.java)

    /**
     * Formats [millis] for user-facing messages, rounded down to whole seconds and never less than
     * one second.
     */
    @VisibleForTesting
    fun formatSeconds(millis: Long): String =
      StringUtil.formatDuration(maxOf(1L, millis / 1000) * 1000)
  }

  /** A loaded [result] together with the set of [changed] names it brings. */
  private class GraphChange(val result: PerModuleProjectLoader.Result, val changed: Set<String>)

  /**
   * The outcome of checking [base] against the jdeps mtime [jdeps]: the [change] found, if any,
   * and whether the check [failed].
   */
  private class GraphCheck(val base: PerModuleProjectLoader.Result, val jdeps: Long,
                           val change: GraphChange?, val failed: Boolean = false)

  /** A request queued on [job], with the [modules] it covers. */
  private class QueuedRequest(val job: SoongJobScheduler.SoongJob) {
    /**
     * LinkedHashMap keeps modules in the order they were requested.
     */
    val modules = LinkedHashMap<String, Boolean>()
  }
}
