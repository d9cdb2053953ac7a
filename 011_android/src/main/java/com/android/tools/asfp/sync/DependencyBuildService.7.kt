package com.android.tools.asfp.sync

import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.soong.build.buildInChunks
import com.android.tools.asfp.soong.build.goalsFor
import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import com.android.tools.asfp.soong.permodule.BuildPass
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.PROJECT)
class DependencyBuildService(private val project: Project, private val scope: CoroutineScope) {
  /** Guards [loading]. */
  private val lock = Any()
  private var loading: Deferred<Unit>? = null
  @Volatile private var failedLoadJdeps: Long? = null
  @Volatile private var lastGraphCheck: Long = 0L
  @Volatile private var lastCheck: GraphCheck? = null

  /**
   * Schedules a background check of the build files when the jdeps file changed since the last
   * load, at most once per [LOAD_THROTTLE_MS].
   */
  private fun checkGraphInBackground() {
    val now = System.currentTimeMillis()
    if (now - lastGraphCheck < LOAD_THROTTLE_MS) return
    // Stamped before the early returns below, so a call that finds nothing to do still counts
    // toward the throttle.
    lastGraphCheck = now

    val base = projectState.result ?: return
    // With no load result or no readable jdeps file, nothing is scheduled.
    val jdeps = lastModifiedMillisOrNull(base.inputs.jdeps) ?: return

    // Graph unchanged: forget the last check unless a background load is still running.
    if (jdeps == base.inputs.jdepsLastModified) {
      if (!scheduler.isRunning(SoongJobScheduler.Kind.BACKGROUND_LOAD)) {
        lastCheck = null
      }
      return
    }

    // Compared by identity, so a newly loaded result counts as a new overlay even when it equals
    // the old one.
    if (lastCheck?.let { it.base === base && it.jdeps == jdeps } == true) {
      // This graph file was already checked against this same overlay.
      return
    }
    scheduler.submit(SoongJobScheduler.Kind.BACKGROUND_LOAD, title = "Checking build files") {
      updatingProject(title = "Checking build files") { checkGraphInBackgroundAction() }
    }
  }

  /** Re-derives the overlay for an already-loaded change without running the build. */
  private suspend fun resyncLocked(change: GraphChange): PerModuleProjectLoader.Result {
    val console = SoongBuildConsoleView.getInstance(project)
    console.print("Build files changed for ${change.changed.size} modules. Updating the project (no build)...\n")
    // Use the last sync's lazy mode, defaulting to lazy.
    val lazy = SoongSyncManager.getInstance(project).syncState?.mode?.lazy ?: true
    loader().apply(
      change.result,
      lazy,
      { console.print(it) },
    )

    // Cleared so the next jdeps change is checked again rather than matched against this one.
    lastCheck = null
    return change.result
  }

  private suspend fun build(
    job: SoongJobScheduler.JobHandle,
    targets: List<String>,
    pass: BuildPass,
  ): TaskStatus {
    val title =
      if (pass == BuildPass.MAIN) "Building generated files"
      else "Building generated files (annotation processors)"
    val buildTop = getAndroidBuildTopPath(project)
    val executionManager = SoongExecutionManager.getInstance(project)
    return buildInChunks(
      executionManager,
      buildTop,
      goalsFor(executionManager, targets),
      { chunk, listener ->
        SoongBuildTask.withGoalsFile(project, chunk.map { it.name }) { goalsFile ->
          buildChunkAction(chunk, executionManager, job, goalsFile, title, listener)
        }
      },
      { chunk, _ ->
        val files = chunk.flatMap { it.paths }.map { buildTop.resolve(it) }
        // The launched job is not awaited, so the build carries on without waiting for it.
        scope.launch(Dispatchers.IO) { buildFilesAction(files) }
      },
    )
  }

  private suspend fun <T> updatingProject(
    title: String = "Updating project",
    cancellable: Boolean = false,
    action: suspend () -> T,
  ): T {
    return withBackgroundProgress(project, title, cancellable) { action() }
  }

  /** Loads the dependency graph in the background, skipping it if one is already in flight. */
  private fun loadInBackground() {
    // A failed load is retried only once the jdeps modification time differs from the one recorded
    // at the failure.
    if (failedLoadJdeps?.let { it == jdepsModified() } == true) return // Don't try again.
    synchronized(lock) {
      // The check and the assignment below share the lock, so two callers cannot both submit a
      // load.
      if (loading?.isCompleted == false) return

      val submission =
        scheduler.submit(
          SoongJobScheduler.Kind.BACKGROUND_LOAD,
          title = "Loading project",
        ) {
          loadProject()
        }
      // A rejected submission leaves [loading] as it was, so a later call may submit again.
      if (submission.accepted) {
        loading = submission.done
      }
    }
  }

  private class GraphChange(val result: PerModuleProjectLoader.Result, val changed: Set<String>)

  companion object {
    /** Minimum time between checking the jdeps file for changes. */
    private const val LOAD_THROTTLE_MS = 5_000L

    @VisibleForTesting
    fun formatSeconds(millis: Long): String =
      StringUtil.formatDuration(kotlin.math.max(1L, millis / 1000) * 1000)

    fun getInstance(project: Project): DependencyBuildService = project.service()
  }
}
