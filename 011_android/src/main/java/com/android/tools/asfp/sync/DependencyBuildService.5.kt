package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.permodule.BuildPass
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.buildTargets
import com.android.tools.asfp.soong.permodule.resolutionClosure
import com.android.tools.asfp.soong.permodule.visibleClosure
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.PROJECT)
class DependencyBuildService(private val project: Project) {

  private val lock = Any()

  // The modules of the build in flight and the modules following it; guarded by [lock].
  private var building: Set<String> = emptySet()
  private var following: Set<String> = emptySet()

  companion object {
    fun getInstance(project: Project): DependencyBuildService = project.service()

    /** Formats [millis] as a duration in whole seconds, at least one second. */
    @VisibleForTesting
    fun formatSeconds(millis: Long): String =
      StringUtil.formatDuration(maxOf(1L, millis / 1_000L) * 1_000L)
  }

  /** Result of one graph check: the fresh [result], and the modules whose build graph changed. */
  private class GraphChange(val result: PerModuleProjectLoader.Result, val changed: Set<String>)

  /**
   * Builds the targets of [closure] and of the [processors] closure pass by pass, records the
   * outcome, and then resyncs the project if its graph changed. Returns the targets built per pass.
   */
  private suspend fun buildRequested(
    job: SoongJobScheduler.JobHandle,
    ideModules: Collection<String>,
    processors: Collection<String>,
    model: PerModuleProjectModel,
    closure: Set<SoongModuleId>,
    followers: Set<String>,
  ): Map<BuildPass, Set<String>> {
    // Restart highlighting before the build starts.
    DaemonCodeAnalyzer.getInstance(project).restart("Generated files requested")

    val mains = RequestedModules.of(closure.mapTo(HashSet()) { it.name })

    val processorNames = processorClosure(model, processors)

    val ideTargets =
      RequestedModules.of(
        ideModules.flatMapTo(HashSet()) { m -> model.visibleClosure(m).map { it.name } }
      )

    /**
     * Insertion order keeps the passes in enum order, both in the result and in the flattened list
     * declared below.
     */
    val built = LinkedHashMap<BuildPass, Set<String>>()
    val started = System.currentTimeMillis()
    var status = TaskStatus.SUCCESS

    val console = SoongBuildConsoleView.getInstance(project)
    console.clear()

    // Pass by pass: skip one that finds nothing to run, run it, stop at the first one that is
    // cancelled or finds the build busy.
    for (pass in BuildPass.entries) {
      // The main pass builds the requested closure; every other pass builds the processor closure.
      val targets = model.buildTargets(if (pass == BuildPass.MAIN) mains else processorNames, pass)
      if (targets.isEmpty()) continue
      // The pass is recorded before it runs, so a pass that fails or stops still appears in the
      // returned map and is declared below.
      built[pass] = targets

      val visibleTargets = model.buildTargets(ideTargets, pass)
      // Build the targets visible to the IDE modules first.
      val ordered = targets.partition { it in visibleTargets }.let { it.first + it.second }
      val result = build(job, ordered, pass)
      // Only the first result other than success is kept, so a later successful pass cannot hide
      // an earlier failure.
      if (status == TaskStatus.SUCCESS) status = result
      // A failed pass still lets later passes run; only a busy or cancelled build stops them.
      if (result == TaskStatus.BUSY || result == TaskStatus.CANCELLED) break
    }

    // A busy build counts as cancelled, not as failed.
    val outcome =
      when (status) {
        TaskStatus.SUCCESS -> DependencyOutcome.Result.BUILT
        TaskStatus.CANCELLED,
        TaskStatus.BUSY -> DependencyOutcome.Result.CANCELLED
        else -> DependencyOutcome.Result.FAILED
      }
    val finished = System.currentTimeMillis()
    // After a successful build, the unsettled modules it covered are settled as well.
    val settled =
      if (outcome == DependencyOutcome.Result.BUILT) coveredUnsettledModules(model, mains)
      else emptySet()
    /**
     * Every module is stamped with the same finish time, including followers and the modules
     * settled by this build.
     */
    outcomes.record(ideModules + followers + settled, DependencyOutcome(outcome, finished))
    forgetFilesOnDisk()
    /**
     * Cleared on every path, before the early return for a cancelled build.
     */
    synchronized(lock) {
      building = emptySet()
      following = emptySet()
    }
    // A cancelled build drops the queued requests.
    if (outcome == DependencyOutcome.Result.CANCELLED) {
      // A cancelled build returns before declaring anything, and reports no duration.
      dropQueue()
      notifyFinished(ideModules, processors, status, millis = null)
      return built
    }

    // Under the project lock, declare what this build produced, then resync if the graph changed.
    // Returns whether the modules must be requested again.
    val again = updatingProject {
      projectState.lock.withLock {
        projectState.result?.let { current ->
          declareLocked(current.model, built.values.flatten())
          forgetModulesDeclaredBy(current.model, built)
        }
        val change = checkGraphLocked() ?: return@withLock false
        val fresh = resyncLocked(change) ?: return@withLock false
        // A failed build may still resync, but never repeats the request or stores new modules.
        if (outcome != DependencyOutcome.Result.BUILT) return@withLock false
        // The resynced model lacks targets for this request: build it again.
        if (lacksTargets(fresh.model, ideModules, processors, built)) return@withLock true
        val store = SoongSyncManager.getInstance(project).syncStorage.requestedModules
        val before = store.load().size
        val resolved = ideModules.flatMap { m -> fresh.model.resolutionClosure(m).map { it.name } }
        // Duplicates leave the stored count unchanged, so an equal count means nothing new was
        // requested.
        if (store.add(resolved).size == before) return@withLock false
        // New modules were requested: declare them on the resynced model.
        declareLocked(fresh.model)
        false
      }
    }

    /**
     * The repeat request is made only after the project lock is released; a repeat and a build
     * with no passes send no notice.
     */
    if (again) request(ideModules, processors) else if (built.isNotEmpty()) {
      notifyFinished(ideModules, processors, status, millis = System.currentTimeMillis() - started)
    }
    return built
  }
}
