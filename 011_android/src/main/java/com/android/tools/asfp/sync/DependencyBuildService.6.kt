package com.android.tools.asfp.sync

import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.soong.permodule.BuildPass
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.PerModuleProjectUpdater
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.android.tools.asfp.soong.permodule.buildTargets
import com.android.tools.asfp.soong.permodule.changedSoongModules
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.math.max

@Service(Service.Level.PROJECT)
class DependencyBuildService(private val project: Project) {
  companion object {
    private val LOG = Logger.getInstance(DependencyBuildService::class.java)

    @JvmStatic
    fun getInstance(project: Project): DependencyBuildService = project.service()

    @VisibleForTesting
    fun formatSeconds(millis: Long): String {
      // Truncates to whole seconds with a floor of one second: 1500 ms and 400 ms both format as
      // one second.
      return StringUtil.formatDuration(max(1L, millis / 1000) * 1000)
    }
  }

  private val lock = Any()

  @Volatile
  private var lastCheck: GraphCheck? = null

  private var buildNotification: Notification? = null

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
          "Asfp Info",
          "Generated files built",
          "Built $subject in ${formatSeconds(took)}.",
          NotificationType.INFORMATION,
        )
      } else {
        // A failure without a duration leaves out the "after ..." clause entirely.
        val took = durationMillis?.let { " after ${formatSeconds(it)}" }.orEmpty()
        Notification(
            "Asfp Info",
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
        val file = File(baseInputs.jdepsPath)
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

  /** The result of a graph check that found changes: the re-mapped graph and the changed Soong modules. */
  private class GraphChange(val result: PerModuleProjectLoader.Result, val changed: Set<String>)
}
