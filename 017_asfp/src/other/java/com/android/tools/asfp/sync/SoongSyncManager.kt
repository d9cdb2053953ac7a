/*
 * Project service that keeps the last successful sync state, saved as JSON in .sync/state.json
 * under the project base path, and lets only one sync task run at a time. syncProject builds a
 * task from the project config, registers it for disposal and claims the single active slot
 * through onSyncStart. It then clears the console, shows the Soong tool window and runs the task
 * on the EDT. Callers report the outcome through onSyncSuccess, onSyncFail or onSyncCancel before
 * onSyncEnd, because onSyncEnd logs whatever the event logger holds at that point.
 */
package com.android.tools.asfp.sync

import com.android.tools.analytics.UsageTracker
import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.soong.BuildArtifactMergedModuleInfo
import com.android.tools.asfp.soong.MergedModuleInfo
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.android.tools.idea.concurrency.createChildScope
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.project.stateStore
import kotlinx.coroutines.CoroutineName
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps the Soong sync state of a project and coordinates sync tasks.
 */
@Service(Service.Level.PROJECT)
class SoongSyncManager(private val project: Project) : Disposable {
  /**
   * A supervisor scope, so one failing child coroutine does not cancel the others; it is tied to
   * this service as its parent disposable.
   */
  val scope =
    AsfpApplicationManager.getInstance().rootScope.createChildScope(
      isSupervisor = true,
      parentDisposable = this,
      context = CoroutineName("SoongSyncManager"),
    )

  /**
   * Set from the saved state by loadSyncState or by onSyncSuccess; stays null when building it
   * fails.
   */
  var mergedModuleInfo: MergedModuleInfo<*>? = null

  private var _syncState: SoongSyncState? = null
  private val syncStateDir = project.stateStore.projectBasePath.resolve(".sync")
  private val syncStateFile = syncStateDir.resolve("state.json").toFile()
  private val eventLogger = SoongSyncEventLogger(project)

  /**
   * A missing or unreadable file leaves the current state unchanged, and a parse failure is only
   * logged.
   */
  fun loadSyncState() {
    if (!syncStateFile.exists()) return

    val syncState = try {
      jsonParser.readValue(syncStateFile, SoongSyncState::class.java)
    } catch(e: Exception) {
      LOG.warn("Unable to load sync state", e)
      null
    } ?: return

    // Assigns the backing field, not the property, so loading does not write the file back.
    _syncState = syncState
    mergedModuleInfo = _syncState?.let { syncState ->
      try {
        BuildArtifactMergedModuleInfo(Path.of(syncState.asfpConfig.repo), syncState.androidProductOut)
      } catch (e: Exception) {
        LOG.warn("Unable to construct module info", e)
        null
      }
    }
  }

  private val activeSyncTask = AtomicReference<SoongSyncTask?>(null)

  /**
   * Every assignment is written to disk at once; the directory is created first so the write has a
   * place to go.
   */
  var syncState: SoongSyncState?
    get() = _syncState
    set(value) {
      _syncState = value

      FileUtil.ensureExists(syncStateDir.toFile())
      jsonParser.writeValue(syncStateFile, _syncState)
    }

  override fun dispose() {
    if ((_syncState?.lastSyncTime ?: -1) > (syncState?.lastSyncTime ?: -1)) {
      syncState = _syncState
    }
  }

  /**
   * True from a successful onSyncStart until the matching onSyncEnd.
   */
  fun isSyncInProgress(): Boolean = activeSyncTask.get() != null

  fun onSyncStart(task: SoongSyncTask, now: Long = System.currentTimeMillis()): Boolean {
    // Atomically claims the slot; if another task holds it, this returns false and the logger is
    // left untouched.
    val changed = activeSyncTask.compareAndSet(null, task)
    if (changed) {
      eventLogger.syncStarted(task.trigger, task.asfpConfig, now)
    }
    return changed
  }

  fun onSyncEnd(task: SoongSyncTask): Boolean {
    // Only the task holding the slot can release it; any other task gets false and is neither
    // cleaned up nor logged.
    val changed = activeSyncTask.compareAndSet(task, null)

    if (changed) {
      task.cleanUp()
      UsageTracker.log(eventLogger.generateLogEvent())
    }

    return changed
  }

  fun onSyncSuccess(
    asfpConfig: AsfpProjectConfig,
    androidProductOut: Path,
    moduleInfo: MergedModuleInfo<*>,
    now: Long = System.currentTimeMillis(),
  ) {
    // The success is recorded first; the new state then stores the artifact timestamps and now as
    // lastSyncTime.
    eventLogger.syncEnded(SoongSyncStats.Status.SUCCESS, now)
    syncState = SoongSyncState(
      asfpConfig,
        androidProductOut,
        moduleInfo.soongBuildArtifactsLastModified,
      now,
    )
    mergedModuleInfo = moduleInfo
  }

  /**
   * Only records the outcome; the slot stays taken until onSyncEnd.
   */
  fun onSyncFail(now: Long = System.currentTimeMillis()) {
    eventLogger.syncEnded(SoongSyncStats.Status.FAIL, now)
  }

  fun onSyncCancel(now: Long = System.currentTimeMillis()) {
    eventLogger.syncEnded(SoongSyncStats.Status.CANCELLED, now)
  }

  /**
   * Compares by value; with no saved state, any config needs a sync.
   */
  fun requiresSync(potentiallyNewConfig: AsfpProjectConfig) =
    syncState?.asfpConfig != potentiallyNewConfig

  fun syncProject(trigger: SoongSyncStats.Trigger = SoongSyncStats.Trigger.TRIGGER_UNKNOWN) {
    val task = try {
      // A null config throws here and ends up in the error balloon below.
      val asfpConfig = requireNotNull(AsfpProjectManager.getInstance(project).asfpConfig)
      SoongSyncTask.create(project, asfpConfig, trigger)
    } catch (e: Exception) {
      ToolWindowManager.getInstance(project).notifyByBalloon(
        "Soong",
        MessageType.ERROR,
        "Unable to schedule sync task due to missing or malformed ASfP config. Fix and try again!",
      )
      return
    }

    // Registered before the slot is claimed, so a rejected task is still disposed with this
    // service.
    Disposer.register(this, task)
    val started = onSyncStart(task)
    if (!started) {
      ToolWindowManager.getInstance(project).notifyByBalloon(
        "Soong",
        MessageType.WARNING,
        "Unable to schedule sync task due because one is already in progress. Abort or wait for completion, then try again!",
      )
      return
    }

    // Present the console and run the sync.
    runInEdt {
      SoongConsoleView.getInstance(project).clear()
      val toolWindow = ToolWindowManager.getInstance(project)
        .getToolWindow("Soong")
      toolWindow?.activate {}
      task.run()
    }
  }

  companion object {
    /**
     * Jackson's Kotlin module lets it build the data classes through their constructors.
     */
    private val jsonParser: ObjectMapper = jacksonObjectMapper()

    @JvmStatic
    fun getInstance(project: Project): SoongSyncManager = project.service()
  }
}

private val LOG: Logger get() = Logger.getInstance(SoongSyncManager::class.java)
