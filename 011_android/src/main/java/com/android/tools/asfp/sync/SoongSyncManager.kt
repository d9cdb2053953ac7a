package com.android.tools.asfp.sync

import com.android.tools.analytics.UsageTracker
import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.config.MalformedConfigException
import com.android.tools.asfp.config.deserializeProjectConfig
import com.android.tools.asfp.config.projectConfigPath
import com.android.tools.asfp.debug.dap.SymbolsExecSearchPaths
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.project.AsfpNotificationManager
import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.project.getAsfpConfig
import com.android.tools.asfp.projectSystem.AsfpSyncEvents
import com.android.tools.asfp.sdk.applyPreparedProjectSdk
import com.android.tools.asfp.sdk.prepareProjectSdk
import com.android.tools.asfp.sdk.SoongVariables
import com.android.tools.asfp.soong.BuildArtifactMergedModuleInfo
import com.android.tools.asfp.soong.MergedModuleInfo
import com.android.tools.asfp.soong.SingleImlProjectMapper
import com.android.tools.asfp.soong.SoongIdeaProject
import com.android.tools.asfp.soong.VcsEditor
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.project.ProjectUpdater
import com.android.tools.asfp.soong.project.SoongEntitySource
import com.android.tools.asfp.toolwindow.SoongSyncContent
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode
import com.android.tools.asfp.toolwindow.notifySoongTaskInProgress
import com.android.tools.idea.concurrency.createChildScope
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.project.stateStore

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.withLock

@Service(Service.Level.PROJECT)
class SoongSyncManager(private val project: Project) : Disposable {

  val scope: CoroutineScope =
    AsfpApplicationManager.getInstance().rootScope.createChildScope(
      true,
      CoroutineName("SoongSyncManager"),
      this,
    )

  /**
   * Sync storage lives in ".sync" under the project base path.
   */
  internal val syncStorage = SoongSyncStorage(project.stateStore.projectBasePath.resolve(".sync"))

  /** Merged module info, loaded from disk on first access. */
  private val mergedModuleInfoRef by lazy {
    // Loaded at most once, on first access. It stays null for non-LEGACY modes and when loading
    // fails.
    AtomicReference(loadMergedModuleInfoFromDisk())
  }

  /** Event logger instance */
  private val eventLogger = SoongSyncEventLogger(project)

  /** Active sync task */
  private val activeSyncTask = AtomicReference<SoongSyncTask?>(null)

  /**
   * Whether the active sync task has applied its project model. Reset on sync start and end.
   * Failures and cancellations after that point are reported to IDEA as `SUCCESS` instead of
   * `FAILURE`/`CANCELLED`.
   */
  @Volatile private var activeSyncProjectApplied = false

  private data class ConfigDiskStamp(
    val path: Path,
    val lastModifiedMillis: Long,
    val size: Long,
    val savedConfig: AsfpProjectConfig,
    val unchanged: Boolean,
  )

  /**
   * Memo for [isConfigUnchangedOnDisk]'s non-`notifyMalformed` case, keyed on the config file's
   * path, modification time and size, and on the saved config it was compared against.
   */
  @Volatile private var cachedConfigStamp: ConfigDiskStamp? = null

  /**
   * With one slot of extra buffer, tryEmit never suspends. Emissions that find the buffer full are
   * dropped, so back-to-back successes can reach a slow collector as one.
   */
  private val syncSuccessesFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  /** Emits every time a Soong sync completes successfully. */
  val syncSuccesses: SharedFlow<Unit> = syncSuccessesFlow.asSharedFlow()

  /**
   * Falls back to the legacy stored state when there is no snapshot.
   */
  fun getSyncState(): SoongSyncState? =
    syncStorage.snapshot?.syncState ?: syncStorage.legacySyncState

  /** [getSyncState] under the property name its callers use. */
  @get:JvmName("currentSyncState") val syncState: SoongSyncState? get() = getSyncState()

  fun getMergedModuleInfo(): MergedModuleInfo<*>? = mergedModuleInfoRef.get()

  fun setMergedModuleInfo(value: MergedModuleInfo<*>?) = mergedModuleInfoRef.set(value)

  private val content get() = SoongSyncContent.getInstance(project)
  private val rootConsole get() = content.rootConsole

  override fun dispose() {}

  // ===== Loading path =====

  /**
   * Loads the project model on project open: restores it from the previous sync when possible,
   * otherwise starts a project sync.
   */
  suspend fun ensureProjectModelLoaded(): Unit = withContext(Dispatchers.IO) {
    val state = getSyncState()
    if (state != null) {
      // Passing true clears the memo, so the file is read again and a malformed config is reported
      // to the user.
      val configUnchanged = isConfigUnchangedOnDisk(state, true)
      if (!configUnchanged) {
        refreshConfigFileVfs()
      }
      // A change of sync mode or of on-disk config makes the saved model stale, so a full sync
      // replaces the restore.
      if (state.mode != SyncMode.current() || !configUnchanged) {
        syncProject(SoongSyncStats.Trigger.PROJECT_OPEN)
        return@withContext
      }
    }

    if (hasSoongModulesInWorkspace()) {
      // Non-per-module modes need only the Soong modules in the workspace. Per-module mode also
      // needs the applied loader result.
      if (!SyncMode.current().perModule || PerModuleProjectState.getInstance(project).result != null) {
        preloadMergedModuleInfo()
        if (state != null) {
          backfillSnapshotIfNeeded(state)
        }
        AsfpSyncEvents.syncSkippedIfUnknown(project)
        return@withContext
      }
      if (state != null) {
        val scheduler = SoongJobScheduler.getInstance(project)
        while (true) {
          if (PerModuleProjectState.getInstance(project).result != null) {
            preloadMergedModuleInfo()
            AsfpSyncEvents.syncSkippedIfUnknown(project)
            return@withContext
          }
          val (submission, loaded) =
            scheduler.submitFor(SoongJobScheduler.Kind.BACKGROUND_LOAD, "Loading project", false) {
              warmRestorePerModule(state)
            }
          // BUSY means another job holds the scheduler, so retry. Any other refusal leaves
          // submission.accepted false, and loading is given up.
          if (submission.refusal != SoongJobScheduler.Refusal.BUSY) {
            if (!submission.accepted) return@withContext
            try {
              loaded.await()
              return@withContext
            } catch (e: CancellationException) {
              // Only retry when the load job was cancelled, not this coroutine.
              currentCoroutineContext().ensureActive()
            }
          }
          // Another job is running: wait for it, then re-check.
          scheduler.running?.done?.join() ?: delay(100)
        }
      }
    }

    // Without a saved state there is nothing to restore, so stale storage is cleared and a full
    // sync runs.
    if (state == null) {
      syncStorage.reset()
      syncProject(SoongSyncStats.Trigger.PROJECT_OPEN)
      return@withContext
    }

    val scheduler = SoongJobScheduler.getInstance(project)
    while (true) {
      val (submission, restored) =
        scheduler.submitFor(SoongJobScheduler.Kind.SYNC, "Restoring project", false) {
          restore(state)
        }
      if (submission.refusal != SoongJobScheduler.Refusal.BUSY) {
        if (!submission.accepted) return@withContext
        // Fallback to full sync if restore isn't possible.
        if (!restored.await()) {
          syncProject(SoongSyncStats.Trigger.PROJECT_OPEN)
        }
        return@withContext
      }
      // Another job is running: wait for it, then check whether it delivered the model.
      scheduler.running?.done?.join() ?: delay(100)
      // The job that was waited on may have loaded the Soong modules, and for per-module mode the
      // applied result too. Then nothing is left to restore.
      if (
        hasSoongModulesInWorkspace() &&
          (!state.mode.perModule || PerModuleProjectState.getInstance(project).result != null)
      ) {
        AsfpSyncEvents.syncSkippedIfUnknown(project)
        return@withContext
      }
    }
  }

  /** The post-sync project restoration flow. Returns `false` when a project sync is needed. */
  internal suspend fun restore(state: SoongSyncState): Boolean {
    // Checked again inside the job: another job may have loaded the model between submission and
    // this run.
    if (
      hasSoongModulesInWorkspace() &&
        (!state.mode.perModule || PerModuleProjectState.getInstance(project).result != null)
    ) {
      AsfpSyncEvents.syncSkippedIfUnknown(project)
      return true
    }
    content.reset()
    content.activate()
    content.start()
    rootConsole.clear()
    rootConsole.print("Restoring project...")
    AsfpSyncEvents.syncStarted(project)
    var success = false
    try {
      val restored =
        try {
          withBackgroundProgress(project, "Restoring project", cancellable = false) {
            if (state.mode.perModule) restorePerModule(state)
            else restoreFromSnapshot() || restoreFromBuildArtifacts(state)
          }
        } catch (e: CancellationException) {
          rootConsole.printErr("Restoration cancelled!")
          content.end(SoongSyncTaskTreeNode.Status.CANCELLED)
          throw e
        }
      if (restored) {
        rootConsole.print("Restoration successful! Project view will update shortly.")
        content.end(SoongSyncTaskTreeNode.Status.SUCCESS)
        preloadMergedModuleInfo()
        AsfpSyncEvents.syncEnded(project, SyncResult.SKIPPED)
        success = true
      } else {
        rootConsole.printErr("Restoration failed! Falling back to project sync...")
        content.end(SoongSyncTaskTreeNode.Status.FAILURE)
        // With the state cleared, the full sync that follows and any later open start without a
        // saved state.
        syncStorage.reset()
      }
      return restored
    } finally {
      // Covers both a failed restore and an exception such as cancellation. Every syncStarted
      // above is paired with syncEnded or syncAborted.
      if (!success) {
        AsfpSyncEvents.syncAborted(project)
      }
    }
  }

  /** Whether the Soong module set is already populated in the workspace model. */
  internal fun hasSoongModulesInWorkspace(): Boolean =
    project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java)
      .any { it.entitySource == SoongEntitySource }

  // ===== Sync path =====

  /** Whether a sync task is currently in progress. */
  fun isJobInProgress(): Boolean = activeSyncTask.get() != null

  /** Central concurrency gate for every sync path. See [SoongJobScheduler.canSubmit]. */
  fun canStartSync(): Boolean = SoongJobScheduler.getInstance(project).canSubmit(SoongJobScheduler.Kind.SYNC)

  /** Called to mark sync start. Returns `false` if another sync task is in progress. */
  fun onSyncStart(task: SoongSyncTask, now: Long = System.currentTimeMillis()) : Boolean {
    // Only one sync task can be active: the slot moves from null to this task atomically, and a
    // second caller gets false.
    if (!activeSyncTask.compareAndSet(null, task)) return false
    // Cleared for the new task so an earlier sync's applied model doesn't turn this sync's failure
    // or cancellation into SUCCESS.
    activeSyncProjectApplied = false
    AsfpSyncEvents.syncStarted(project)
    eventLogger.syncStarted(task.trigger, task.asfpConfig, now)
    ActivityTracker.getInstance().inc()
    return true
  }

  /** Called to end sync. Returns `false` if the task doesn't match the active one. */
  fun onSyncEnd(task: SoongSyncTask) : Boolean {
    if (activeSyncTask.get() != task) return false
    content.focusRoot()
    // Compare-and-set rather than a plain set: if another end for this task already cleared the
    // slot, this call returns false and skips the logging below, so each task is logged at most
    // once.
    if (!activeSyncTask.compareAndSet(task, null)) return false
    activeSyncProjectApplied = false
    UsageTracker.log(eventLogger.generateLogEvent())
    ActivityTracker.getInstance().inc()
    return true
  }

  /** Called when sync succeeds. */
  fun onSyncSuccess(syncResult: SoongSyncResult, now: Long = System.currentTimeMillis()) {
    if (project.isDisposed) return

    // A failed dependency build still counts as a successful sync, shown as PARTIAL_SUCCESS. The
    // snapshot and events below run in all three cases.
    val result =
      when (syncResult.buildStatus) {
        BuildStatus.SUCCESS -> {
          rootConsole.print("Sync successful!")
          SoongSyncTaskTreeNode.Status.SUCCESS
        }
        BuildStatus.SKIPPED -> {
          val msg =
            if (syncResult.mode.lazy)
              "Sync successful. Generated files are built on request, from the editor."
            else
              "Sync successful, but skipped building dependencies. Some symbols may not resolve!"
          rootConsole.print(msg)
          SoongSyncTaskTreeNode.Status.SUCCESS
        }
        BuildStatus.FAILED -> {
          rootConsole.print(
            "Sync successful, but some dependencies failed to build! " +
            "Check console logs for more details."
          )
          SoongSyncTaskTreeNode.Status.PARTIAL_SUCCESS
        }
      }
    SoongSyncContent.getInstance(project).end(result)

    val syncState = syncResult.toState(now)

    syncStorage.saveSnapshot(syncState, syncResult.projectModel)

    SymbolsExecSearchPaths.invalidate(syncState.androidProductOut.resolve("symbols"))

    setMergedModuleInfo(syncResult.moduleInfo)
    SoongModuleResolver.getInstance(project).moduleInfoDatabase.ensureDatabaseReady()

    syncSuccessesFlow.tryEmit(Unit)

    eventLogger.syncEnded(SoongSyncStats.Status.SUCCESS, now)
    AsfpSyncEvents.syncEnded(project, SyncResult.SUCCESS)
  }

  /** Called when the sync task has applied its project model. */
  internal fun onSyncProjectApplied() {
    activeSyncProjectApplied = true
  }

  /**
   * [onSyncProjectApplied] variant for lazy syncs: saves only the new sync state, without a
   * project model, and drops the merged module info.
   */
  internal fun onLazyProjectApplied(syncState: SoongSyncState) {
    activeSyncProjectApplied = true
    syncStorage.saveSnapshot(syncState, projectModel = null) // save only the new SoongSyncState
    setMergedModuleInfo(null)
  }

  /** Called when sync fails. */
  fun onSyncFail(error: Throwable, now: Long = System.currentTimeMillis()) {
    if (project.isDisposed) return
    rootConsole.printErr(error.syncFailureText())
    rootConsole.printErr("Sync failed!")
    SoongSyncContent.getInstance(project).end(SoongSyncTaskTreeNode.Status.FAILURE)
    eventLogger.syncEnded(SoongSyncStats.Status.FAIL, now)
    // Once the model is applied, IDEA sees SUCCESS even though the rest of the sync failed.
    // onSyncCancel does the same for cancellation.
    val result =
      if (activeSyncProjectApplied) SyncResult.SUCCESS else SyncResult.FAILURE
    AsfpSyncEvents.syncEnded(project, result)
  }

  /** Called when sync is cancelled. */
  fun onSyncCancel(now: Long = System.currentTimeMillis()) {
    if (project.isDisposed) return
    rootConsole.printErr("Sync cancelled!")
    SoongSyncContent.getInstance(project).end(SoongSyncTaskTreeNode.Status.CANCELLED)
    eventLogger.syncEnded(SoongSyncStats.Status.CANCELLED, now)
    val result =
      if (activeSyncProjectApplied) SyncResult.SUCCESS else SyncResult.CANCELLED
    AsfpSyncEvents.syncEnded(project, result)
  }

  /**
   * Whether the given config still requires a (re)sync, judged against the saved sync state.
   * Returns `true` when there is no saved state.
   */
  fun requiresSync(potentiallyNewConfig: AsfpProjectConfig): Boolean {
    val syncState = getSyncState() ?: return true
    // A change of sync mode also requires a sync, even with an identical config.
    return syncState.asfpConfig != potentiallyNewConfig || syncState.mode != SyncMode.current()
  }

  private fun projectConfigPathOrNull(): Path? {
    // A disposed project cancels the caller instead of being treated as a missing path.
    if (project.isDisposed) throw ProcessCanceledException()
    return try {
      projectConfigPath(project)
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      null // Project base path is unavailable: Be lenient.
    }
  }

  /**
   * Reads the on-disk project configuration file and checks whether its content deserializes into
   * the exact [AsfpProjectConfig] recorded in the given [syncState].
   *
   * Returns `true` when the config on disk matches the previously synced one, or when it can't be
   * read or parsed.
   *
   * Without [notifyMalformed], the result is memoized in [cachedConfigStamp] and reused while the
   * file's path, modification time and size stay the same. With [notifyMalformed], the memo is
   * cleared and a malformed config is reported to the user.
   */
  private fun isConfigUnchangedOnDisk(
    syncState: SoongSyncState,
    notifyMalformed: Boolean,
  ): Boolean {
    // Notifying calls always bypass and clear the memo, so the user is told about a malformed file
    // even when its stamp is unchanged.
    if (notifyMalformed) cachedConfigStamp = null

    val configPath = projectConfigPathOrNull() ?: return true
    val attrs =
      try {
        Files.readAttributes(configPath, BasicFileAttributes::class.java)
      } catch (_: NoSuchFileException) {
        // Cleared so that if the file comes back with the same time and size, the stale memo isn't
        // reused.
        cachedConfigStamp = null
        return true // Project config deleted: Be lenient.
      } catch (e: Exception) {
        LOG.warn("Failed to stat project config at $configPath", e)
        return true // Fail open: don't spuriously force a sync on an IO error.
      }
    if (!attrs.isRegularFile) {
      cachedConfigStamp = null
      // Be lenient. Require a sync through explicit means only.
      return true
    }

    // Reuse the memoized result while the file's stamp is unchanged.
    val lastMod = attrs.lastModifiedTime().toMillis()
    val size = attrs.size()
    if (!notifyMalformed) {
      val cached = cachedConfigStamp
      // The saved config is part of the key: after a new sync, the same file must be compared
      // again.
      if (
        cached != null &&
          cached.path == configPath &&
          cached.lastModifiedMillis == lastMod &&
          cached.size == size &&
          cached.savedConfig == syncState.asfpConfig
      )
        return cached.unchanged
    }

    val content =
      try {
        Files.readString(configPath)
      } catch (e: Exception) {
        LOG.warn("Failed to read project config from $configPath", e)
        return true // Fail open: don't spuriously force a sync on an IO error.
      }
    val currentConfig =
      try {
        deserializeProjectConfig(content)
      } catch (_: MalformedConfigException) {
        if (notifyMalformed) {
          // The VFS may lag behind the file on disk.
          refreshConfigFileVfs()

          AsfpNotificationManager.getInstance(project).notifyConfigNeedsFixing()
        } else {
          // Remember the malformed result until the file changes.
          cachedConfigStamp =
            ConfigDiskStamp(
              configPath,
              lastMod,
              size,
              syncState.asfpConfig,
              unchanged = true,
            )
        }
        return true // Don't sync as a consequence.
      }
    val unchanged = currentConfig == syncState.asfpConfig
    if (!notifyMalformed) {
      cachedConfigStamp =
        ConfigDiskStamp(configPath, lastMod, size, syncState.asfpConfig, unchanged)
    }
    return unchanged
  }

  /** Asks the VFS to pick up on-disk changes to the project config file. */
  private fun refreshConfigFileVfs() {
    val configPath = projectConfigPathOrNull() ?: return
    val configFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(configPath)
    configFile?.let { VfsUtil.markDirtyAndRefresh(false, false, false, it) }
  }

  /**
   * The [SoongSyncState] if this project has a saved sync state whose [SyncMode] is per-module and
   * matches the current mode, no sync is in progress, and the per-module project is either already
   * loaded or its config is unchanged on disk; `null` otherwise.
   */
  internal fun restorablePerModuleState(): SoongSyncState? {
    val syncState = getSyncState() ?: return null
    if (!syncState.mode.perModule || syncState.mode != SyncMode.current()) return null
    // A running sync will replace the saved state, so it can't be restored now.
    if (isJobInProgress()) return null
    // An applied result is enough; only the result-less path needs the on-disk config comparison.
    if (
      PerModuleProjectState.getInstance(project).result == null &&
        !isConfigUnchangedOnDisk(syncState, notifyMalformed = false)
    )
      return null
    return syncState
  }

  /** Submit a project sync. Returned deferred is done when the sync completes or fails. */
  fun syncProject(
    trigger: SoongSyncStats.Trigger = SoongSyncStats.Trigger.TRIGGER_UNKNOWN,
    buildDependencies: Boolean = true,
  ): Deferred<Boolean> = when {
    !hasValidConfig() -> CompletableDeferred(false)
    else -> executeSyncTask { job -> SoongSyncTask(project, trigger, job, buildDependencies) }
  }

  private fun hasValidConfig() =
    if (getAsfpConfig(project) != null) true else notifyMalformedConfig().let { false }

  private fun notifyMalformedConfig() = ToolWindowManager.getInstance(project)
    .notifyByBalloon(
      "Soong", MessageType.ERROR,
      "Cannot sync due to malformed project config. Fix and try again!",
    )

  /**
   * Submits a sync task created by [create] as a scheduler SYNC job. Returns a completed `false`
   * when the job was not accepted.
   */
  fun executeSyncTask(create: (SoongJobScheduler.JobHandle) -> SoongSyncTask): Deferred<Boolean> =
    SoongJobScheduler.getInstance(project)
      .submitFor(SoongJobScheduler.Kind.SYNC, "Syncing project") { runSync(this, create) }
      .let { (submission, deferred) ->
        when {
          submission.accepted -> deferred
          else -> {
            notifySoongTaskInProgress(project)
            CompletableDeferred(false)
          }
        }
      }

  /** Runs the sync task created by [create] in a background progress. */
  private suspend fun runSync(
    job: SoongJobScheduler.JobHandle,
    create: (SoongJobScheduler.JobHandle) -> SoongSyncTask,
  ): Boolean {
    val task = try {
      create(job)
    } catch (_: IllegalArgumentException) {
      notifyMalformedConfig()
      return false
    } catch (_: IllegalStateException) {
      notifyMalformedConfig()
      return false
    }
    // A second active task is refused here. The try below isn't entered, so onSyncEnd never runs
    // for a task that didn't start.
    if (!onSyncStart(task)) return false
    try {
      withBackgroundProgress(project, "Syncing project", cancellable = true) {
        task.run()
      }.let { onSyncSuccess(it) }
      return true
    } catch (e: CancellationException) {
      onSyncCancel()
      throw e
    } catch (e: Exception) {
      onSyncFail(e)
      return false
    } finally {
      onSyncEnd(task)
    }
  }

  fun stop() {
    val activeSyncTask = activeSyncTask.get() ?: return
    // Without a job handle there is nothing to cancel, and the call does nothing.
    val appJob = activeSyncTask.job?.job ?: return
    appJob.cancel("Stopped")
  }

  /**
   * Applies the project model saved in the snapshot.
   *
   * @return `true` when a project model was loaded from disk and applied.
   */
  internal suspend fun restoreFromSnapshot(): Boolean {
    val snapshot = syncStorage.snapshot ?: return false
    // A lazy sync saves its snapshot without a project model. The caller then falls back to
    // rebuilding from build artifacts.
    val projectModel = snapshot.projectModel ?: return false
    return try {
      applyProjectModel(projectModel)
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      LOG.warn("Failed to restore project from snapshot", e)
      false
    }
  }

  /**
   * Rebuilds the project model from Soong build artifacts. Useful when snapshot is unavailable.
   *
   * @return `true` when reconstruction succeeded.
   */
  internal suspend fun restoreFromBuildArtifacts(syncState: SoongSyncState): Boolean =
    try {
      // The snapshot is saved before the model is applied, so it stays on disk even when applying
      // fails.
      val reconstructedModel = reconstructModelAndSaveSnapshot(syncState)
      applyProjectModel(reconstructedModel)
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      LOG.warn("Failed to reconstruct project from build artifacts", e)
      false
    }

  /**
   * Loads the per-module project for [syncState], returning the already applied result when there
   * is one. The classpath is only re-applied when jdeps.json changed since the saved sync.
   */
  internal suspend fun warmLoadLocked(
    syncState: SoongSyncState
  ): PerModuleProjectLoader.Result {
    val projectState = PerModuleProjectState.getInstance(project)
    // An already applied result is returned unchanged, without reloading.
    projectState.result?.let {
      AsfpSyncEvents.syncSkippedIfUnknown(project)
      return it
    }
    val loader = PerModuleProjectLoader(project)
    val result =
      loader.map(syncState.asfpConfig, androidProductOut = syncState.androidProductOut)
    // jdeps.json changed since the saved sync: re-apply the project.
    if (
      syncState.soongBuildArtifactsLastModified.javaDepsJsonLastModified !=
      result.inputs.jdepsLastModified
    ) {
      loader.apply(
        result,
        syncState.mode.lazy,
        onApplied = { applied ->
          updateSyncedJdepsLastModified(syncState, applied.inputs.jdepsLastModified)
        },
      )
      AsfpSyncEvents.syncEnded(project, SyncResult.SKIPPED)
      return result
    }
    // Else, trim the redundant classpath application work.
    SoongVariables.invalidateCache(getAndroidBuildTopPath(project))
    val preparedSdk =
      withContext(Dispatchers.IO) {
        prepareProjectSdk(
          project,
          getAndroidBuildTopPath(project),
          syncState.asfpConfig.lunch,
          result.outDir,
        )
      }

    // These writes must not be cancelled.
    withContext(NonCancellable) {
      if (project.isDisposed) throw CancellationException("The project is disposed")
      if (preparedSdk != null) edtWriteAction { applyPreparedProjectSdk(project, preparedSdk) }
      projectState.result = result
      AsfpSyncEvents.modelApplied(project)
      AsfpSyncEvents.syncEnded(project, SyncResult.SKIPPED)
    }
    return result
  }

  private fun updateSyncedJdepsLastModified(syncState: SoongSyncState, jdepsLastModified: Long) {
    // Equal times need no rewrite of the snapshot.
    if (syncState.soongBuildArtifactsLastModified.javaDepsJsonLastModified == jdepsLastModified) {
      return
    }

    val updatedState =
      syncState.copy(
        soongBuildArtifactsLastModified =
          syncState.soongBuildArtifactsLastModified.copy(javaDepsJsonLastModified = jdepsLastModified)
      )

    val currentSnapshot = syncStorage.snapshot
    // Keeps the saved project model, which may be null, and replaces only the state.
    syncStorage.saveSnapshot(updatedState, currentSnapshot?.projectModel)
  }

  /**
   * Warm-restores the per-module project for [syncState], with the "Loading project" progress task
   * and paired sync events. No-op when a result is already applied.
   */
  internal suspend fun warmRestorePerModule(syncState: SoongSyncState) {
    val projectState = PerModuleProjectState.getInstance(project)
    if (projectState.result != null) {
      AsfpSyncEvents.syncSkippedIfUnknown(project)
      return
    }
    AsfpSyncEvents.syncStarted(project)
    try {
      val restored =
        withBackgroundProgress(project, "Loading project", cancellable = false) {
          try {
            projectState.lock.withLock { warmLoadLocked(syncState) }
            true
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            LOG.warn(e)
            false
          }
        }
      when {
        restored -> preloadMergedModuleInfo()
        else -> AsfpNotificationManager.getInstance(project).notifyWarmRestoreFailed()
      }
    } finally {
      // Don't leave the sync-in-progress marker behind when no syncEnded was reported.
      if (AsfpSyncEvents.isSyncInProgress(project)) {
        AsfpSyncEvents.syncAborted(project)
      }
    }
  }

  /**
   * Loads the per-module project from the given saved sync state, unless it is already loaded and
   * present in the workspace.
   *
   * @return `false` when loading failed.
   */
  internal suspend fun restorePerModule(syncState: SoongSyncState): Boolean {
    val projectState = PerModuleProjectState.getInstance(project)
    return try {
      projectState.lock.withLock {
        // Reloads when no result was applied or when the workspace lost the Soong modules, even if
        // a result exists.
        if (projectState.result == null || !hasSoongModulesInWorkspace()) {
          PerModuleProjectLoader(project)
            .load(
              syncState.asfpConfig,
              syncState.mode.lazy,
              rootConsole::print,
              syncState.androidProductOut,
              { applied -> updateSyncedJdepsLastModified(syncState, applied.inputs.jdepsLastModified) },
            )
        }
      }
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      LOG.warn("Failed to restore the per-module project", e)
      false
    }
  }

  private fun backfillSnapshotIfNeeded(syncState: SoongSyncState) {
    // Only LEGACY states without a snapshot are backfilled. A failure is logged and the open
    // continues.
    if (syncStorage.snapshot == null && syncState.mode == SyncMode.LEGACY) {
      try {
        reconstructModelAndSaveSnapshot(syncState)
      } catch (e: Exception) {
        LOG.warn("Failed to backfill snapshot", e)
      }
    }
  }

  /** Builds the project model from merged module metadata and writes it to disk. */
  private fun reconstructModelAndSaveSnapshot(syncState: SoongSyncState): SoongIdeaProject {
    // Null merged module info, for example in a non-LEGACY mode, makes reconstruction fail.
    // Callers catch this and fall back.
    val moduleInfo =
      getMergedModuleInfo()
        ?: throw IllegalStateException("Failed to load module info from build artifacts")

    val reconstructedModel =
      SingleImlProjectMapper(project).projectForModules(syncState.asfpConfig, moduleInfo)

    // The rebuilt model's snapshot records the build artifact times from the module info it was
    // built from.
    val updatedSyncState =
      syncState.copy(
        soongBuildArtifactsLastModified = moduleInfo.soongBuildArtifactsLastModified
      )
    syncStorage.saveSnapshot(updatedSyncState, reconstructedModel)
    return reconstructedModel
  }

  /** Updates the project model and refreshes VCS roots. */
  private suspend fun applyProjectModel(projectModel: SoongIdeaProject) {
    ProjectUpdater.getInstance(project).updateProject(projectModel)
    VcsEditor(project).updateGitRoots(projectModel)
  }

  /**
   * Preloads merged module info for legacy syncs and makes sure the module info database is ready.
   */
  private fun preloadMergedModuleInfo() {
    val state = getSyncState()
    if (state?.mode == SyncMode.LEGACY && mergedModuleInfoRef.get() == null) {
      // Compare-and-set so a value stored meanwhile through setMergedModuleInfo isn't overwritten
      // by the disk load.
      mergedModuleInfoRef.compareAndSet(null, loadMergedModuleInfoFromDisk())
    }
    SoongModuleResolver.getInstance(project).moduleInfoDatabase.ensureDatabaseReady()
  }

  private fun loadMergedModuleInfoFromDisk(): MergedModuleInfo<*>? {
    val state = getSyncState() ?: return null
    if (state.mode != SyncMode.LEGACY) return null
    return try {
      BuildArtifactMergedModuleInfo(getAndroidBuildTopPath(project), state.androidProductOut)
    } catch (e: Exception) {
      LOG.warn("Failed to construct merged module info", e)
      null
    }
  }

  companion object {
    internal val LOG = Logger.getInstance(SoongSyncManager::class.java)
    @JvmStatic fun getInstance(project: Project): SoongSyncManager = project.service<SoongSyncManager>()
  }
}
