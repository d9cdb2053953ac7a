package com.android.tools.asfp.sync

import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.projectSystem.AsfpSyncEvents
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.soong.build.buildInChunks
import com.android.tools.asfp.soong.build.goalsFor
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import com.android.tools.asfp.soong.permodule.BuildPass
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.PerModuleProjectUpdater
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.android.tools.asfp.soong.permodule.buildTargets
import com.android.tools.asfp.soong.permodule.changedSoongModules
import com.android.tools.asfp.soong.permodule.resolutionClosure
import com.android.tools.asfp.soong.permodule.visibleClosure
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.android.tools.asfp.toolwindow.notifySoongTaskInProgress
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import com.intellij.openapi.vfs.VfsUtil
import com.android.tools.asfp.soong.build.BuildGoal
import com.android.tools.asfp.soong.build.BuildGoalsListener
import com.android.tools.asfp.soong.build.SoongTaskResult
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Builds the generated files of requested modules and declares them in the IDE.
 */

/**
 * The per-project service that builds the Soong dependencies of IDE modules and applies the
 * results.
 *
 * The widgets' actions call [request]; the builds themselves run as jobs of [SoongJobScheduler].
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
      val submission = scheduler.submit(SoongJobScheduler.Kind.REQUEST, TITLE) { runRequest(this) }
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

    /** Minimum time between checking the jdeps file for changes. */
    private const val LOAD_THROTTLE_MS = 5_000L
  }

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
      synchronized(lock) {
        building = emptySet()
        following = emptySet()
      }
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

  fun state(ideModule: String): DependencyState? {
    synchronized(lock) {
      // A module that is queued, building or following reports BUILDING before the model or disk
      // is consulted.
      if (queued?.modules?.containsKey(ideModule) == true || ideModule in building || ideModule in following) {
        return DependencyState.BUILDING
      }
    }
    val loaded = projectState.result
    if (loaded == null) {
      // Loading starts only when there is state to restore, and the answer stays null until it is
      // loaded.
      if (SoongSyncManager.getInstance(project).restorablePerModuleState() != null) {
        loadInBackground()
      }
      return null
    }
    val model = loaded.model
    val cache = stateCacheFor(model)
    val closure = cache.closures.getOrPut(ideModule) { resolutionClosure(model, ideModule).mapTo(HashSet()) { it.value } }
    // A module with no resolution closure has no dependency state.
    if (closure.isEmpty()) return null
    val closureModules = RequestedModules.of(closure)
    val buildsNothing = cache.buildsNothing.getOrPut(ideModule) {
      BuildPass.entries.all { buildTargets(model, closureModules, it).isEmpty() }
    }
    if (buildsNothing) return null
    checkGraphInBackground()
    // Compared by identity, so a check made against an earlier loaded result never marks this one
    // as changed.
    val changed = lastCheck?.takeIf { it.base === loaded }?.change?.changed
    if (changed != null && closure.any { it in changed }) {
      return DependencyState.GRAPH_CHANGED
    }
    // A failed or cancelled outcome takes precedence over the requested-module and disk checks.
    return when (outcomes.get(ideModule)?.result) {
      DependencyOutcome.Result.FAILED -> DependencyState.FAILED
      DependencyOutcome.Result.CANCELLED -> DependencyState.CANCELLED
      else -> {
        val requested = syncStorage.requestedModules.load()
        if (!requested.containsAll(closure)) return DependencyState.MISSING
        val buildTop = getAndroidBuildTopPath(project)

        // Whether a target of [pass] in the closure is missing on disk.
        fun missing(pass: BuildPass): Boolean =
          buildTargets(model, closureModules, pass).any { !Files.exists(buildTop.resolve(it)) }

        // Recorded so that the query that first finds the files present redeclares the module.
        if (cache.filesMissing.getOrPut(ideModule) { missing(BuildPass.MAIN) }) {
          synchronized(lock) { modulesLackingFiles.add(ideModule) }
          return DependencyState.FILES_MISSING
        }
        // Main files are present here, so a module earlier seen lacking them gets the project
        // updated for it.
        redeclareIfLacked(ideModule)
        if (cache.processorsMissing.getOrPut(ideModule) { missing(BuildPass.PROCESSORS) }) {
          return DependencyState.PROCESSORS_MISSING
        }
        DependencyState.READY
      }
    }
  }

  /**
   * The cache for [model]; its answers about files on disk are dropped once they are older
   * than [filesCheckIntervalMs].
   */
  private fun stateCacheFor(model: PerModuleProjectModel): StateCache {
    val current = stateCache
    if (current != null && current.model === model &&
      System.nanoTime() - current.sinceNanos < filesCheckIntervalMs * 1_000_000) {
      return current
    }
    // Same model: keep the closures and build-nothing answers, which depend on the model alone,
    // and drop only the disk answers. A different model starts an empty cache.
    val fresh = if (current != null && current.model === model) current.forgettingFilesOnDisk() else StateCache(model)
    stateCache = fresh
    return fresh
  }

  private fun forgetFilesOnDisk() {
    stateCache?.let { stateCache = it.forgettingFilesOnDisk() }
  }

  /**
   * If [ideModule]'s files were seen missing, submits a background job that updates the
   * project for it.
   */
  private fun redeclareIfLacked(ideModule: String) {
    synchronized(lock) {
      // Removed under the lock, so one lack leads to at most one submitted update.
      if (modulesLackingFiles.remove(ideModule)) {
        // Set once the update has run, so a failed one leaves the module to be redeclared again.
        val declared = AtomicBoolean()
        val submission =
          scheduler.submit(SoongJobScheduler.Kind.BACKGROUND_LOAD, "Updating project") {
            updatingProject {
              redeclareIfLackedSubmission(ideModule, declared)
              // The update may change what is on disk, so the next query checks files again.
              forgetFilesOnDisk()
            }
          }
        if (!submission.accepted) {
          // Not queued, hence not declared: remember that, to redeclare on a later try.
          modulesLackingFiles.add(ideModule)
          return
        }
        redeclaring = submission.done
        submission.done.invokeOnCompletion { cause ->
          if (cause != null || !declared.get()) {
            synchronized(lock) { modulesLackingFiles.add(ideModule) }
          }
        }
      }
    }
  }

  /** Which of the modules seen lacking files, and not lacking targets in [built], still lack them on disk. */
  private suspend fun modulesLackingFilesOnDiskAmong(
    model: PerModuleProjectModel,
    built: Map<BuildPass, Set<String>>,
  ): Set<String> {
    val named = synchronized(lock) {
      modulesLackingFiles.filterTo(HashSet()) { !lacksTargets(model, listOf(it), emptyList(), built) }
    }
    if (named.isEmpty()) return named
    val buildTop = getAndroidBuildTopPath(project)
    // The file checks run on the IO dispatcher without the lock held.
    return withContext(Dispatchers.IO) {
      named.filterTo(HashSet()) { ideModule ->
        val modules = RequestedModules.of(resolutionClosure(model, ideModule).mapTo(HashSet()) { it.value })
        buildTargets(model, modules, BuildPass.MAIN).any { !Files.exists(buildTop.resolve(it)) }
      }
    }
  }

  private fun forgetModulesDeclaredBy(model: PerModuleProjectModel, built: Map<BuildPass, Set<String>>) {
    synchronized(lock) {
      modulesLackingFiles.removeIf { !lacksTargets(model, listOf(it), emptyList(), built) }
    }
  }

  @VisibleForTesting
  suspend fun buildAndApply(
    ideModules: Collection<String>,
    processors: Collection<String> = emptyList(),
  ): Map<BuildPass, Set<String>> {
    val (submission, built) =
      scheduler.submitFor(SoongJobScheduler.Kind.REQUEST, TITLE) {
        buildAndApply(this, ideModules, processors)
      }
    // A coalesced submission joined a request already waiting, so this call fails instead of
    // awaiting it.
    check(!submission.coalesced) { "A request is already waiting" }
    return built.await()
  }

  /**
   * Loads the model, records the resolution closure of [ideModules] as requested (the modules it fully covers follow
   * them) and declares it, then builds it with [buildRequested].
   */
  private suspend fun buildAndApply(
    job: SoongJobScheduler.JobHandle,
    ideModules: Collection<String>,
    processors: Collection<String>,
  ): Map<BuildPass, Set<String>> {
    val (model, closure, followers) = updatingProject {
      projectState.lock.withLock {
        val loaded = loadLocked() ?: error("The per-module project is not loaded")
        val closure = ideModules.flatMapTo(HashSet()) { loaded.model.resolutionClosure(it) }
        val followers = followers(loaded.model, RequestedModules.of(closure.mapTo(HashSet()) { it.value }), ideModules)
        applyBuildClosure(syncStorage.requestedModules, closure, ideModules, followers, loaded)
        Triple(loaded.model, closure, followers)
      }
    }
    return buildRequested(job, ideModules, processors, model, closure, followers)
  }

  /** Checks the graph for changes in the background, at most once per [GRAPH_CHECK_INTERVAL_MS]. */
  private fun checkGraphInBackground() {
    val now = System.currentTimeMillis()
    if (now - lastGraphCheck < GRAPH_CHECK_INTERVAL_MS) return
    lastGraphCheck = now
    scope.launch { runCheckGraph() }
  }

  private class GraphChange(
    val result: PerModuleProjectLoader.Result,
    val changed: Set<String>,
  )

  /** Whether the closure has main targets, or the processors have processor-pass targets. */
  private fun hasTargets(
    model: PerModuleProjectModel,
    closure: RequestedModules,
    processors: Collection<String>,
  ): Boolean =
    model.buildTargets(closure, BuildPass.MAIN).isNotEmpty() ||
      processors.isNotEmpty() &&
      model.buildTargets(processorClosure(model, processors), BuildPass.PROCESSORS).isNotEmpty()

  /** Resolution closure of all [processors], as module names. */
  private fun processorClosure(model: PerModuleProjectModel, processors: Collection<String>) =
    RequestedModules.of(processors.flatMap { model.resolutionClosure(it) }.mapTo(HashSet()) { it.value })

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
      notifyFinished(ideModules, processors, status, durationMillis = null)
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
      notifyFinished(ideModules, processors, status, durationMillis = System.currentTimeMillis() - started)
    }
    return built
  }

  private fun loader(): PerModuleProjectLoader = PerModuleProjectLoader(project)

  /** Whether any build target of [ideModules] or [processors] is missing from [built]. */
  private fun lacksTargets(
    model: PerModuleProjectModel,
    ideModules: Collection<String>,
    processors: Collection<String>,
    built: Map<BuildPass, Set<String>>,
  ): Boolean {
    val all = buildTargets(model, lacksTargetsClosure(model, ideModules), BuildPass.MAIN)
    val allProc =
      if (processors.isEmpty()) emptySet()
      else buildTargets(model, lacksTargetsClosure(model, processors), BuildPass.PROCESSORS)
    // A pass with no entry in built counts as empty. With no processors, allProc is empty, so the
    // processor pass never needs to have run.
    return !(built[BuildPass.MAIN].orEmpty().containsAll(all) &&
      built[BuildPass.PROCESSORS].orEmpty().containsAll(allProc))
  }

  private fun notifyFinished(
    ideModules: Collection<String>,
    processors: Collection<String>,
    outcome: TaskStatus,
    durationMillis: Long?,
  ) {
    // Replace rather than stack the previous notification; cancelled and busy builds get none.
    buildNotification?.expire()
    if (outcome == TaskStatus.CANCELLED || outcome == TaskStatus.BUSY) return
    val subject =
      ideModules.singleOrNull()?.let { "$it's generated files" }
        ?: "the generated files of ${ideModules.size} modules"
    val notification =
      if (outcome == TaskStatus.SUCCESS) {
        // A success without a duration still reports one second, because formatSeconds(0) floors
        // to one second.
        val took = durationMillis ?: 0L
        Notification(
          BUILD_NOTIFICATION_GROUP,
          "Generated files built",
          "Built $subject in ${formatSeconds(took)}.",
          NotificationType.INFORMATION,
        )
      } else {
        // A failure without a duration leaves out the "after ..." clause entirely.
        val took = durationMillis?.let { " after ${formatSeconds(it)}" }.orEmpty()
        Notification(
            BUILD_NOTIFICATION_GROUP,
            "Generated files failed to build",
            "Building $subject failed$took. Existing files may be out of date.",
            NotificationType.ERROR,
          )
          .apply {
            addAction(
              NotificationAction.createSimple("Show console") { showConsole() }
            )
            addAction(
              NotificationAction.createSimple("Retry") {
                // The notification stays open when request returns false, so Retry can be pressed
                // again.
                if (request(ideModules, processors)) expire()
              }
            )
          }
      }
    buildNotification = notification
    Notifications.Bus.notify(notification, project)
  }

  /** Applies [model]'s generated files, with the [built] modules, for the currently requested modules. */
  private suspend fun declareLocked(
    model: PerModuleProjectModel,
    built: Collection<String> = emptyList(),
  ) {
    val requested = RequestedModules.of(syncStorage.requestedModules.load())
    PerModuleProjectUpdater(project)
      .applyGenerated(
        model,
        project.getAndroidBuildTopPath(),
        requested,
        built,
      )
  }

  /**
   * Checks, under the project state's lock, whether the Soong graph changed since the project
   * state's result was loaded. Returns whether a change was found.
   */
  @VisibleForTesting
  suspend fun checkGraph(): Boolean {
    return projectState.lock.withLock { checkGraphLocked() } != null
  }

  /**
   * Re-maps the Soong graph when its jdeps changed since the project state's result was loaded.
   * Returns the changed modules, or `null` when nothing changed.
   */
  private suspend fun checkGraphLocked(retryFailure: Boolean = false): GraphChange? {
    val base = projectState.result ?: return null
    val state = SoongSyncManager.getInstance(project).restorablePerModuleState() ?: return null
    val baseInputs = base.inputs
    val jdeps =
      withContext(Dispatchers.IO) {
        val file = baseInputs.jdeps.toFile()
        if (!file.isFile) null
        else runCatching { Files.getLastModifiedTime(file.toPath()).toMillis() }.getOrNull()
      }
    // A missing or unreadable jdeps file counts as no change, as does an unchanged timestamp.
    // Either way the cached check is dropped.
    if (jdeps == null || jdeps == baseInputs.jdepsLastModified) {
      lastCheck = null
      return null
    }
    // The cached check is reused only while the same result object is the base. Any newly stored
    // result invalidates it.
    val previous = lastCheck?.takeIf { it.base === base }
    // The same jdeps timestamp reuses the earlier outcome. A failed mapping is retried only when
    // retryFailure is set.
    if (previous != null && previous.jdeps == jdeps && (!retryFailure || !previous.failed)) return previous.change
    val next =
      try {
        loader().map(state.asfpConfig)
      } catch (throwable: Throwable) {
        // Cancellation is rethrown before any failure is recorded, so the next check maps again.
        if (throwable is CancellationException) throw throwable
        lastCheck = GraphCheck(base, jdeps, previous?.change, failed = true)
        // Non-Exception throwables are recorded as failures and then rethrown.
        if (throwable !is Exception) throw throwable
        LOG.info("Failed to map the Soong graph", throwable)
        return previous?.change // Keep any previous change.
      }
    val changed = changedSoongModules(next.model, base.model).mapTo(HashSet<String>()) { it.value }
    // With no module changed, the new result becomes the base, so later checks compare against the
    // new jdeps timestamp.
    if (changed.isEmpty()) {
      projectState.result = next
      lastCheck = null
      return null
    }
    val change = GraphChange(next, changed)
    // The cache is keyed by the loader's recorded timestamp. If the file changed after it was read
    // above, the next check maps again.
    lastCheck = GraphCheck(base, next.inputs.jdepsLastModified, change)
    return change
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
          runBuildTask(goalsFile, chunk, executionManager, job, title, listener)
        }
      },
      { chunk, _ ->
        val files = chunk.flatMap { it.paths }.map { buildTop.resolve(it) }
        // The launched job is not awaited, so the build carries on without waiting for it.
        scope.launch(Dispatchers.IO) { markGeneratedFilesDirty(files) }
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

  private suspend fun loadProject() {
    // Read before loading, so a failure is tied to the jdeps that was current when the attempt
    // began; a missing file reads as -1.
    val jdeps = jdepsModified()
    AsfpSyncEvents.syncStarted(project)
    try {
      updatingProject("Loading project") {
        projectState.lock.withLock { loadLocked() }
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
    projectState.result?.let {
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

  /**
   * The outcome of checking [base] against the jdeps mtime [jdeps]: the [change] found, if any,
   * and whether the check [failed].
   */
  private class GraphCheck(val base: PerModuleProjectLoader.Result, val jdeps: Long,
                           val change: GraphChange?, val failed: Boolean = false)


  /**
   * Cached state derived from [model]. The memo maps are ConcurrentHashMaps, so they
   * can be filled concurrently. The file-availability caches ([filesMissing] and
   * [processorsMissing]) start empty and are the ones dropped by [forgettingFilesOnDisk].
   * [closures] and [buildsNothing] are carried over.
   */
  private class StateCache(
    val model: PerModuleProjectModel,
    val closures: ConcurrentHashMap<String, Set<String>> = ConcurrentHashMap(),
    val buildsNothing: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap(),
  ) {
    /**
     * Declared in the body rather than the constructor, so every StateCache, copies included,
     * starts with empty maps.
     */
    val filesMissing = ConcurrentHashMap<String, Boolean>()
    val processorsMissing = ConcurrentHashMap<String, Boolean>()
    /**
     * Set on every construction, so a copy from forgettingFilesOnDisk gets a new start time;
     * nanoTime values only make sense as differences, not as clock times.
     */
    val sinceNanos: Long = System.nanoTime()

    /**
     * A copy where the file-on-disk caches are fresh but the model, [closures] and
     * [buildsNothing] are carried over.
     */
    fun forgettingFilesOnDisk(): StateCache = StateCache(model, closures, buildsNothing)
  }

  /** Records [closure] as requested, marks the modules as cancelled and re-declares the loaded model. */
  private suspend fun applyBuildClosure(
    requested: RequestedModulesStore,
    closure: Set<SoongModuleId>,
    batched: Collection<String>,
    followers: Set<String>,
    loaded: PerModuleProjectLoader.Result,
  ) {
    requested.add(closure.map { it.value })
    // Replaces the previous followers set rather than merging into it, under [lock].
    synchronized(lock) { following = followers }
    // Tag the IDE modules plus [followers] as [CANCELLED].
    outcomes.record(batched + followers, DependencyOutcome(DependencyOutcome.Result.CANCELLED, System.currentTimeMillis()))
    // Runs only after the outcomes above are recorded.
    declareLocked(loaded.model)
  }

  /**
   * Re-syncs the freshly built outputs into the VFS, then restarts the daemon
   * code analyzer.
   */
  private fun markGeneratedFilesDirty(builtFiles: List<Path>) {
    // Synchronously refresh each built file in the VFS before restarting the daemon below.
    VfsUtil.markDirtyAndRefresh(false, false, true, *builtFiles.toTypedArray())
    // Runs only after the synchronous refresh returns, so re-analysis sees the newly built files.
    DaemonCodeAnalyzer.getInstance(project).restart("Generated files built")
  }

  /**
   * Of [named] modules, returns those whose resolution closure's
   * [BuildPass.MAIN] outputs all exist on disk under [buildTop].
   */
  private fun modulesLackingFilesOnDisk(
    named: Set<String>, model: PerModuleProjectModel, buildTop: Path,
  ): Set<String> {
    // Builds a new set; [named] is not modified.
    return named.filterTo(HashSet()) { name ->
      val requested = RequestedModules.of(resolutionClosure(model, name).mapTo(HashSet()) { id -> id.value })
      // Keeps the name only if every MAIN target, resolved against [buildTop], exists; a closure
      // with no targets is kept, since all() is true on empty.
      buildTargets(model, requested, BuildPass.MAIN).all { target -> Files.exists(buildTop.resolve(target)) }
    }
  }

  /**
   * Declares the build targets needed to resolve [ideModule] and marks [declared] once done.
   */
  internal suspend fun redeclareIfLackedSubmission(
    ideModule: String,
    declared: AtomicBoolean,
  ) {
    projectState.lock.withLock {
      // Without a loaded model nothing is declared and declared stays false.
      val model = projectState.result?.model ?: return
      val scopedTargets =
        model
          .resolutionClosure(ideModule)
          .map { it.value }
          .toHashSet()
          .takeIf { it.isNotEmpty() } ?: return
      // One target list per BuildPass, all computed from the same closure.
      val scopedBuilds =
        BuildPass.entries.associateWith { pass ->
          model.buildTargets(RequestedModules.of(scopedTargets), pass)
        }
      // Collected before the declaration; once declared, these are no longer tracked as lacking files.
      val lackingAmongRequested = modulesLackingFilesOnDiskAmong(model, scopedBuilds)
      declareLocked(model, scopedBuilds.values.flatten())
      // Set while still holding projectState.lock, before modulesLackingFiles is pruned.
      declared.set(true)
      synchronized(lock) { modulesLackingFiles.removeAll(lackingAmongRequested) }
    }
  }

  /** Runs one goal chunk through Soong; returns [TaskStatus.CANCELLED] if the task was cancelled. */
  private suspend fun runBuildTask(
    soong: SoongBuildTask,
    goals: List<BuildGoal>,
    build: SoongExecutionManager,
    queued: SoongJobScheduler.JobHandle,
    title: String,
    listener: BuildGoalsListener,
  ): TaskStatus {
    // Total output paths across all goals, shown in the console header; for example, goals with 3
    // and 2 paths give "5 artifacts (2 goals)".
    val artifacts = goals.sumOf { it.paths.size }
    val result = try {
      build.run(
        soong,
        queued,
        SoongBuildConsoleView.getInstance(project),
        false,
        title,
        "$title: $artifacts artifacts (${goals.size} goals)...\n",
        listOf(listener),
      )
    }
    catch (cancellation: CancellationException) {
      // Rethrows if this coroutine itself was cancelled, so only a cancellation not aimed at the
      // caller becomes a CANCELLED result.
      currentCoroutineContext().ensureActive()
      SoongTaskResult(soong.taskType, TaskStatus.CANCELLED)
    }
    // Only non-success outcomes are logged.
    if (result.status != TaskStatus.SUCCESS) DependencyBuildService.LOG.info("$title ended with ${result.status}: ${result.error}")
    return result.status
  }

  /**
   * Only delegates to checkGraph.
   */
  private suspend fun runCheckGraph() {
    checkGraph()
  }
}
