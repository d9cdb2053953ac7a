/*
 * Runs and tracks Soong syncs for one project. syncProject creates a SoongSyncTask and refuses to
 * start if this manager or SoongExecutionManager is busy. Otherwise onSyncStart claims the single
 * active slot and executeSyncTask runs the task in a coroutine. Exactly one of the success, fail
 * or cancel handlers reports the outcome, and onSyncEnd then releases the slot in a finally block.
 * A successful sync stores a SoongSyncState in .sync/state.json under the project base path, and
 * loadSyncState later rebuilds that state and the merged module info from the same file.
 */
package com.android.tools.asfp.sync

import com.android.tools.analytics.UsageTracker
import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.soong.BuildArtifactMergedModuleInfo
import com.android.tools.asfp.soong.MergedModuleInfo
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.android.tools.asfp.toolwindow.SoongSyncContent
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode
import com.android.tools.asfp.toolwindow.notifySoongTaskInProgress
import com.android.tools.idea.concurrency.createChildScope
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.common.annotations.VisibleForTesting
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.project.stateStore
import java.io.File
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

/**
 * Owns the central sync logic (and artifacts generated from syncing)
 */
@Service(Service.Level.PROJECT)
class SoongSyncManager(private val project: Project): Disposable {
  /**
   * Sync coroutines are launched in this scope, a child of the application root scope created with
   * this service passed in as well.
   */
  val scope = AsfpApplicationManager.getInstance().rootScope.createChildScope(true, CoroutineName(this::class.java.simpleName), this)

  /**
   * Stays null until loadSyncState builds it or a sync succeeds; it is reset to null when building
   * it from saved state throws.
   */
  var mergedModuleInfo: MergedModuleInfo<*>? = null

  /**
   * loadSyncState writes this field directly, so restoring state from disk does not rewrite the
   * file.
   */
  private var _syncState: SoongSyncState? = null

  // Every assignment is persisted to the state file
  var syncState: SoongSyncState?
    get() = _syncState
    set(value) {
      _syncState = value
      // The .sync directory is created first because writing the file into a missing directory
      // would fail.
      FileUtil.ensureExists(syncStateDir.toFile())
      jsonParser.writeValue(syncStateFile, _syncState)
    }

  private val syncStateDir: Path = project.stateStore.projectBasePath.resolve(".sync")
  private val syncStateFile: File = syncStateDir.resolve("state.json").toFile()
  private val content: SoongSyncContent get() = SoongSyncContent.getInstance(project)
  private val rootConsole: SoongSyncConsoleView get() = content.rootConsole
  private val eventLogger = SoongSyncEventLogger(project)

  private val activeSyncTask = AtomicReference<SoongSyncTask?>(null)
  private val activeCoroutine = AtomicReference<Job?>(null)
  override fun dispose() {
    if ((_syncState?.lastSyncTime ?: -1) > (syncState?.lastSyncTime ?: -1)) {
      syncState = _syncState
    }
  }

  fun loadSyncState() {
    // A missing file, an unreadable file or a null parse result all leave the current state
    // untouched.
    if (!syncStateFile.exists()) return
    val state: SoongSyncState? = try {
      jsonParser.readValue(syncStateFile, SoongSyncState::class.java)
    } catch (e: Exception) {
      LOG.warn("Unable to load sync state", e)
      return
    }
    if (state == null) return
    _syncState = state

    // The module info is rebuilt from the saved repo path and product out directory; if that
    // throws, the loaded state is kept and only the module info becomes null.
    mergedModuleInfo = try {
      BuildArtifactMergedModuleInfo(Path.of(syncState!!.asfpConfig.repo), syncState!!.androidProductOut)
    } catch (e: Exception) {
      LOG.warn("Unable to construct module info", e)
      null
    }
  }

  fun isJobInProgress(): Boolean {
    return activeSyncTask.get() != null
  }

  fun currentSyncJob(): UUID? {
    return activeSyncTask.get()?.uuid
  }

  /**
   * Checks whether the current sync task can begin in parallel with another task
   *
   * Prevent multiple sync tasks from running at once
   * Do not allow sync while soong is building an individual module
   */
  fun canStartSync(): Boolean {
    // Both checks must pass: no sync owned by this manager and no individual module build in
    // SoongExecutionManager.
    return !isJobInProgress() && !SoongExecutionManager.getInstance(project).isJobInProgress
  }

  // Sync lifecycle handlers
  fun onSyncStart(task: SoongSyncTask, now: Long = System.currentTimeMillis()) : Boolean {
    // The task becomes a child disposable of the manager even when the claim below fails.
    Disposer.register(this, task)
    // Succeeds only when no task is active, so when two calls overlap, exactly one wins and the
    // other returns false.
    val result = activeSyncTask.compareAndSet(null, task)
    if (result) {
      eventLogger.syncStarted(task.trigger, task.asfpConfig, now)
      ActivityTracker.getInstance().inc()
    }
    return result
  }

  fun onSyncEnd(task: SoongSyncTask): Boolean {
    // The task is disposed and the coroutine reference cleared unconditionally, but the slot is
    // released only if this task is the one that holds it.
    Disposer.dispose(task)
    activeCoroutine.set(null)
    content.focusRoot()
    val result = activeSyncTask.compareAndSet(task, null)
    if (result) {
      UsageTracker.log(eventLogger.generateLogEvent())
      ActivityTracker.getInstance().inc()
    }
    return result
  }

  fun onSyncSuccess(syncResult: SoongSyncResult, now: Long = System.currentTimeMillis()) {
    // On a disposed project the early return also skips persisting state and updating module info.
    if (project.isDisposed) return
    // SKIPPED still marks the tree SUCCESS and FAILED marks it PARTIAL_SUCCESS, but all three
    // cases are logged as a successful sync.
    when (syncResult.buildStatus) {
      BuildStatus.SUCCESS -> {
        rootConsole.print("Sync successful!")
        content.end(SoongSyncTaskTreeNode.Status.SUCCESS)
      }
      BuildStatus.SKIPPED -> {
        rootConsole.print("Sync successful, but skipped building dependencies. Some symbols may not resolve!")
        content.end(SoongSyncTaskTreeNode.Status.SUCCESS)
      }
      BuildStatus.FAILED -> {
        rootConsole.print("Sync successful, but some dependencies failed to build! Check console logs for more details.")
        content.end(SoongSyncTaskTreeNode.Status.PARTIAL_SUCCESS)
      }
    }


    // Assigning through the setter writes state.json, with now recorded as lastSyncTime.
    syncState = SoongSyncState(syncResult.asfpConfig, syncResult.androidProductOut, syncResult.moduleInfo.soongBuildArtifactsLastModified, now)
    mergedModuleInfo = syncResult.moduleInfo
    eventLogger.syncEnded(SoongSyncStats.Status.SUCCESS, now)
  }

  fun onSyncFail(error: Throwable, now: Long = System.currentTimeMillis()) {
    if (project.isDisposed) return
    rootConsole.printErr(error.stackTraceToString())
    rootConsole.printErr("Sync failed!")
    content.end(SoongSyncTaskTreeNode.Status.FAILURE)
    eventLogger.syncEnded(SoongSyncStats.Status.FAIL, now)
  }

  fun onSyncCancel(now: Long = System.currentTimeMillis()) {
    if (project.isDisposed) return
    rootConsole.printErr("Sync cancelled!")
    content.end(SoongSyncTaskTreeNode.Status.CANCELLED)
    eventLogger.syncEnded(SoongSyncStats.Status.CANCELLED, now)
  }

  fun requiresSync(potentiallyNewConfig: AsfpProjectConfig): Boolean {
    // With no saved state, null never equals a config, so any config requires a sync.
    return syncState?.asfpConfig != potentiallyNewConfig
  }

  fun syncProject(trigger: SoongSyncStats.Trigger = SoongSyncStats.Trigger.TRIGGER_UNKNOWN, buildDependencies: Boolean = true): Deferred<Boolean> {
    // An IllegalArgumentException from create is reported as a malformed config and returns an
    // already completed false.
    val task = try {
      SoongSyncTask.create(project, trigger, buildDependencies)
    } catch (e: IllegalArgumentException) {
      ToolWindowManager.getInstance(project).notifyByBalloon("Soong", MessageType.ERROR, "Cannot sync due to malformed project config. Fix and try again!")
      return CompletableDeferred(false)
    }
    // Short-circuiting means that a busy check failure skips onSyncStart, so the task is neither
    // registered nor logged.
    return if (!canStartSync() || !onSyncStart(task)) {
      project.notifySoongTaskInProgress()
      return CompletableDeferred(false)
    } else {
      executeSyncTask(task)
    }
  }

  @VisibleForTesting
  fun executeSyncTask(task: SoongSyncTask): Deferred<Boolean> {
    val job = scope.async {
      try {
        // All open documents are saved inside a write action on the EDT before the build runs, so
        // the sync reads file contents from disk.
        edtWriteAction { FileDocumentManager.getInstance().saveAllDocuments() }
        // The progress indicator is cancellable, so the user can cancel it and trigger the
        // cancellation path below.
        val syncResult = withBackgroundProgress(project, "Syncing project", true) {
          task.runSyncTask()
        }
        onSyncSuccess(syncResult)
        return@async true
      } catch (e: CancellationException) {
        onSyncCancel()
        throw e
      } catch (e: Exception) {
        onSyncFail(e)
        return@async false
      } finally {
        // The finally block releases the active slot on success, failure or cancellation alike.
        onSyncEnd(task)
      }
    }
    // The job is stored only after async returns, so stop() has nothing to cancel until then.
    activeCoroutine.set(job)
    return job
  }

  fun stop() {
    // Cancelling the job makes the running sync throw CancellationException, which leads to
    // onSyncCancel.
    activeCoroutine.get()?.cancel()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.service<SoongSyncManager>()

    /**
     * A single mapper in the companion object is shared by every project's manager for reading and
     * writing state.json.
     */
    private val jsonParser = jacksonObjectMapper()
  }
}
