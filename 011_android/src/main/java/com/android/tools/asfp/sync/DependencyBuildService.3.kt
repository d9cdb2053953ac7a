package com.android.tools.asfp.sync

import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.permodule.BuildPass
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.android.tools.asfp.soong.permodule.buildTargets
import com.android.tools.asfp.soong.permodule.resolutionClosure
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.PROJECT)
internal class DependencyBuildService(private val project: Project) {
  // Guards the request bookkeeping and [modulesLackingFiles].
  private val lock = Any()

  /** The request queued behind the build in flight, if any. */
  private var queued: QueuedRequest? = null

  /** The modules of the request whose build is in flight. */
  private var building: Set<String> = emptySet()

  private var following: Set<String> = emptySet()

  @Volatile private var stateCache: StateCache? = null

  /**
   * IDE modules last seen with generated files missing, so that the next state query
   * redeclares them.
   */
  private val modulesLackingFiles = mutableSetOf<String>()

  /** How long the cached answers about files on disk are trusted before they are checked again. */
  @VisibleForTesting private var filesCheckIntervalMs = 1_000L

  private var redeclaring: Deferred<Unit>? = null

  /**
   * The result of the last [checkGraphInBackground]; its change applies only while its base
   * is the loaded result.
   */
  @Volatile private var lastCheck: GraphCheck? = null

  private class GraphChange(val result: PerModuleProjectLoader.Result, val changed: Set<String>)

  private class QueuedRequest(val job: SoongJobScheduler.SoongJob) {
    val modules = LinkedHashMap<String, Boolean>()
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
              // The update may change what is on disk, so the next query checks files again.
              forgetFilesOnDisk()
              declared.set(true)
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
      scheduler.submitFor(SoongJobScheduler.Kind.REQUEST, "Building generated files") { job ->
        buildAndApply(job, ideModules, processors)
      }
    // A coalesced submission joined a request already waiting, so this call fails instead of
    // awaiting it.
    check(!submission.coalesced) { "A request is already waiting" }
    return built.await()
  }
}
