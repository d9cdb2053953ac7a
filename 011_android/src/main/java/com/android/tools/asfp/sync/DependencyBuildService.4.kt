package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.permodule.BuildPass
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.android.tools.asfp.soong.permodule.buildTargets
import com.android.tools.asfp.soong.permodule.resolutionClosure
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.PROJECT)
class DependencyBuildService(private val project: Project) {

  companion object {
    /** Formats [millis] as a duration in whole seconds, at least one second. */
    @VisibleForTesting
    fun formatSeconds(millis: Long): String = StringUtil.formatDuration(Math.max(1L, millis / 1000) * 1000)

    fun getInstance(project: Project): DependencyBuildService = project.service()
  }

  private class GraphChange(
    val result: PerModuleProjectLoader.Result,
    val changed: Set<String>,
  )

  /** Guards [following]. */
  private val lock = Any()

  /**
   * buildAndApply resets this to empty when it finishes.
   */
  private var following: Set<String> = emptySet()

  /**
   * Builds the resolution closure of [ideModules] together with [processors] and applies the
   * result. Returns an empty map when there is nothing to build.
   */
  private suspend fun buildAndApply(
    job: SoongJobScheduler.JobHandle,
    ideModules: Collection<String>,
    processors: Collection<String>,
  ): Map<BuildPass, Set<String>> {
    val requested = syncStorage.requestedModules
    try {
      val built =
        projectState.lock.withLock {
          // Load the project, then fold in a graph change if there is one.
          val loaded =
            updatingProject(reload = true) {
              val result = loadLocked() ?: return@updatingProject null
              val change = checkGraphLocked(retryFailure = true) ?: return@updatingProject result
              // A failed resync falls back to the project as first loaded.
              resyncLocked(change) ?: result
            } ?: return@withLock null
          // LinkedHashSet drops modules shared by several closures and keeps the order of
          // ideModules.
          val closure = ideModules.flatMapTo(LinkedHashSet<SoongModuleId>()) { loaded.model.resolutionClosure(it) }
          if (closure.isEmpty()) {
            return@withLock null
          }
          val closureNames = RequestedModules.of(closure.mapTo(HashSet()) { it.value })
          if (!hasTargets(loaded.model, closureNames, processors)) {
            return@withLock null
          }
          val followers = followers(loaded.model, closureNames, ideModules)
          // Followers are published while the project lock is still held, so they are set before
          // any build starts.
          updatingProject { synchronized(lock) { following = followers } }
          Triple(loaded.model, closure, followers)
        }
      // A null result means there was no project, an empty closure or no targets; the finally
      // block still clears the followers.
      val (model, closure, followers) = built ?: return emptyMap()
      return buildRequested(job, ideModules, processors, model, closure, followers)
    } finally {
      // Clear the followers once the build is over, whatever its outcome.
      synchronized(lock) { following = emptySet() }
    }
  }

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
}
