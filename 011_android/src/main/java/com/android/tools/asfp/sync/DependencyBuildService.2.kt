package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.android.tools.asfp.soong.permodule.resolutionClosure
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

/**
 * The per-project service that builds the Soong dependencies of IDE modules and applies the
 * results.
 *
 * The widgets' actions call [request]; the builds themselves run as jobs of [SoongJobScheduler].
 */
@Service(Service.Level.PROJECT)
class DependencyBuildService(private val project: Project, private val scope: CoroutineScope) {

  private class QueuedRequest(val job: SoongJobScheduler.SoongJob) {
    /** The modules, mapped to whether processors run for them. */
    val modules = LinkedHashMap<String, Boolean>()
  }

  private val lock = Any()

  /** The queued request, run after the in-flight one. Null when nothing is queued. */
  private var queued: QueuedRequest? = null
  /** The modules whose Soong build is in flight. */
  private var building = emptySet<String>()

  /** Epoch millis when [ideModule]'s dependencies were last built, or null if never. */
  fun lastBuilt(ideModule: String): Long? {
    val outcome = outcomes.get(ideModule)
    // A failed or cancelled outcome has a time too, but only a built one is reported.
    if (outcome?.result == DependencyOutcome.Result.BUILT) return outcome.timeMillis
    return null
  }

  /** Open the Soong build console so the user can watch the dependency build. */
  fun showConsole() {
    scope.launch { SoongBuildConsoleView.getInstance(project).activate() }
  }

  /**
   * Handles a click on [ideModule]'s widget: shows the console while it builds, otherwise requests
   * a build, with processors as [DependencyWidgetActionProvider.buildsProcessors] decides.
   */
  fun click(ideModule: String, hasErrors: Boolean) {
    scope.launch {
      val current = state(ideModule)
      // A click during a build opens the console instead of queuing another build.
      if (current == DependencyState.BUILDING) {
        SoongBuildConsoleView.getInstance(project).activate()
        return@launch
      }

      val modules = listOf(ideModule)
      // Processors run either for the clicked module or for none.
      val processors = if (DependencyWidgetActionProvider.buildsProcessors(current, hasErrors)) modules else emptyList()
      request(modules, processors)
    }
  }

  /**
   * Runs [job]'s queued request: builds its modules' dependencies and, if that fails or is
   * cancelled, records the outcome.
   */
  private suspend fun runRequest(job: SoongJobScheduler.JobHandle) {
    // Take the job's own queued request and its modules atomically, so a request queued during
    // the run is left for its own job
    val modules = synchronized(lock) {
      // A request queued after this job started belongs to its own job, so this job returns with
      // nothing to run. The return skips the finally below, leaving building as it was.
      val gathered = queued?.takeIf { it.job === job.job } ?: return
      queued = null
      // A copy, so it does not follow later changes to the queued map.
      building = gathered.modules.keys.toSet()
      gathered.modules
    }
    try {
      // The modules mapped to true, the ones processors run for.
      val processor = modules.filterValues { it }.keys
      try {
        buildAndApply(job, modules.keys, processor)
      } catch (e: Exception) {
        // An aborted build: record the outcome as cancelled or failed
        val cancelled = e is CancellationException
        if (cancelled) LOG.info("Cancelled building the dependencies of ${modules.keys}")
        else LOG.warn("Failed to build the dependencies of ${modules.keys}", e)
        val result = if (cancelled) DependencyOutcome.Result.CANCELLED else DependencyOutcome.Result.FAILED
        outcomes.record(modules.keys, DependencyOutcome(result, System.currentTimeMillis()))
        // A cancel drops whatever is still queued
        if (cancelled) dropQueue()
        notifyFinished(modules.keys, processor, if (cancelled) TaskStatus.CANCELLED else TaskStatus.FAILED, null)
        // Only cancellation is rethrown, so the coroutine still ends as cancelled; a failure is
        // recorded and swallowed.
        if (cancelled) throw e
      }
    } finally {
      // Cleared after success, failure and cancellation alike, so no module reports as building
      // once its run ends.
      synchronized(lock) { building = emptySet() }
    }
  }

  /** Whether a request job is running or queued. */
  @VisibleForTesting
  fun isBuilding(): Boolean {
    return scheduler.isRunning(SoongJobScheduler.Kind.REQUEST) || scheduler.isQueued(SoongJobScheduler.Kind.REQUEST)
  }

  /**
   * Drops every queued request after the running one is cancelled, naming the dropped modules in
   * the log.
   */
  private fun dropQueue() {
    val dropped = synchronized(lock) {
      queued?.modules?.keys?.toList() ?: emptyList()
    }
    if (dropped.isNotEmpty()) {
      LOG.info("Dropping queued dependency requests after a cancel: $dropped")
    }
    // The scheduler's queue is dropped even when nothing was logged, since the log reads only this
    // service's queued request.
    scheduler.dropQueuedRequests("Dropped: the running request was cancelled")
  }

  /**
   * The IDE modules without a built outcome that a finished build covers: their Soong dependencies
   * resolve to a non-empty set that lies entirely in [built].
   */
  private fun coveredUnsettledModules(model: PerModuleProjectModel, built: RequestedModules): Set<String> {
    // Only the modules whose outcome is not built are candidates
    return outcomes.all().filterValues { it.result != DependencyOutcome.Result.BUILT }.keys
      .filterTo(HashSet()) { name ->
        val dependencies = resolutionClosure(model, name)
        // all() is true for an empty set, so without isNotEmpty a module with no resolved
        // dependencies would count as covered by any build.
        dependencies.isNotEmpty() && dependencies.all(built::contains)
      }
  }

  /**
   * The IDE modules, other than [requested] and those with a recorded outcome, that [closure]
   * fully covers: all their holders, their own Soong module if any, and a non-empty set of resolved
   * dependencies lie in [closure].
   */
  private fun followers(model: PerModuleProjectModel, closure: RequestedModules, requested: Collection<String>): Set<String> {
    // Any recorded outcome excludes a module, including a failed or cancelled one.
    val settled = outcomes.all().keys
    return model.modules.values
      .filter { ide ->
        ide.name !in requested && ide.name !in settled
          && ide.holders.all(closure::contains)
          && ide.soongModule.let { it == null || closure.contains(it) }
          && resolutionClosure(model, ide.name).let { deps -> deps.isNotEmpty() && deps.all(closure::contains) }
      }
      .mapTo(HashSet()) { it.name }
  }

  companion object {
    internal val LOG = Logger.getInstance(DependencyBuildService::class.java)

    /**
     * The duration in whole seconds, rounded down but at least one, so a sub-second build does
     * not show as zero.
     */
    @VisibleForTesting
    fun formatSeconds(millis: Long): String  = StringUtil.formatDuration(max(1L, millis / 1_000) * 1_000)

    fun getInstance(project: Project): DependencyBuildService = project.service()
  }
}
