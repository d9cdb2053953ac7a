/*
 * Runs on-demand C/C++ workspace syncs for the Soong modules that build a chosen source file, one
 * batch at a time. tryQueueSyncModulesOfSingleFile builds an analyzer from the current Soong sync
 * state and looks up the modules that contain the file. It drops modules already completed or
 * already enqueued, records the rest as enqueued and sends them as one job into a channel. A
 * single coroutine started in init drains that channel in order. For each job it fills and commits
 * the native workspace, processes compiler settings and marks the job's modules completed.
 */
package com.android.tools.asfp.querysync

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.asfp.toolwindow.SoongSyncContent
import com.android.tools.idea.concurrency.createChildScope
import com.android.tools.ndk.sync.NativeWorkspaceClientType
import com.android.tools.ndk.sync.NativeWorkspaceImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import java.io.File
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class AsfpQuerySyncQueue(private val project: Project) : Disposable {
    private val scope =
        AsfpApplicationManager.getInstance().rootScope.createChildScope(true, CoroutineName("AsfpQuerySyncQueue"), this)

    /**
     * Rendezvous channel: send suspends until the consumer loop takes the job, so jobs run
     * strictly one after another in the order they were sent.
     */
    private val syncs = Channel<SyncModulesOfSingleFile>()

    // Modules already handed to the queue, and modules whose sync has finished.
    private val enqueuedModules: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val completedModules: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        scope.launch {
            // The loop runs for the life of the scope and starts the next job only after the
            // previous one returns.
            for (sync in syncs) {
                withContext(Dispatchers.Default) {
                    syncModulesOfSingleFileImpl(sync)
                    // syncModulesOfSingleFileImpl catches every Throwable, so modules are added
                    // here even when their sync printed an exception.
                    completedModules.addAll(sync.modules)
                }
            }
        }
    }

    override fun dispose() {
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): AsfpQuerySyncQueue = project.service()

        private data class SyncModulesOfSingleFile(
            val project: Project,
            val modules: Collection<String>,
            val modelAnalyzer: AsfpQuerySyncAnalyzer,
        )

        @JvmStatic
        private fun syncModulesOfSingleFileImpl(syncJob: SyncModulesOfSingleFile) {
            val project = syncJob.project
            val modules = syncJob.modules
            val modelAnalyzer = syncJob.modelAnalyzer
            val rootConsole = SoongSyncContent.getInstance(project).rootConsole

            try {
                rootConsole.print("Syncing C/C++ modules: ${modules.joinToString(",")}")

                val readonlyWorkspace = OCWorkspace.getInstance(project)
                val workspace =
                    readonlyWorkspace.getModifiableModel(NativeWorkspaceClientType.ANDROID_STUDIO_FOR_PLATFORM.cidrClientKey, false)

                val soongRoot = modelAnalyzer.asfpConfig.repo
                val soongRootFolder = File(soongRoot)

                val cppLanguageUtils = LanguageUtils.getInstance()

                val result = setupCcWorkspace(
                    sourceInfos = modelAnalyzer.ccSourceInfos(
                        modules,
                    ),
                    allRequestedModules = modules.toSet(),
                    workspace = workspace,
                    soongRootFolder = soongRootFolder,
                    isSupportedFile = { cppLanguageUtils.isSupportedFile(it) }
                )
                val touchedConfigurations = result.touchedConfigurations

                rootConsole.print("Processing C/C++ compiler settings for ${result.configuredFilesCount} source files.")
                // preCommit runs on this background thread, leaving only the commit and settings
                // processing for the UI thread below.
                workspace.preCommit()

                // The commit needs a write action on the UI thread; invokeAndWaitIfNeeded blocks
                // this worker until it finishes, so the queue never overlaps two commits.
                invokeAndWaitIfNeeded {
                    WriteAction.run<RuntimeException> { workspace.commit() }
                    val indicator = EmptyProgressIndicator()
                    val messages =
                        NativeWorkspaceImpl.processCompilerSettings(project, indicator, touchedConfigurations)

                    messages.values().forEach {
                        rootConsole.print("${it.type} ${it.text}")
                    }
                }
                rootConsole.print("Done.")
            } catch (e: Throwable) {
                rootConsole.print("Exception: $e")
                rootConsole.print("Exception: ${e.stackTraceToString()}")
            }
        }
    }

    /**
     * Outcome of a queue request; MODULES_IN_QUEUE covers both a newly sent job and modules
     * already waiting.
     */
    enum class TryQueueResult {
        MODULES_IN_QUEUE, NO_MATCHING_MODULES, ALL_MODULES_COMPLETE, OUTER_SYNC_NOT_AVAILABLE
    }

    /**
     * Example: the file belongs to modules {a, b}, with a completed and enqueued. Remaining is {b}
     * and missing is {b}, so b is enqueued and MODULES_IN_QUEUE is returned. With both completed,
     * the result is ALL_MODULES_COMPLETE.
     */
    fun tryQueueSyncModulesOfSingleFile(file: File): TryQueueResult {
        val syncManager = SoongSyncManager.getInstance(project)
        val mergedSyncConfigAndInfo = syncManager.syncState?.let { state ->
            // The build top stands in the project's metadata once the config is read (AsfpProjectManager).
            val asfpConfig = state.asfpConfig.copy(repo = state.asfpConfig.repo ?: AsfpProjectManager.getInstance(project).androidBuildTop)
            syncManager.getMergedModuleInfo()?.let { Pair(it, asfpConfig) }
        }
        // A null sync state or a null merged module info both end here as
        // OUTER_SYNC_NOT_AVAILABLE.
        val (mergedModuleInfo, asfpConfig) = mergedSyncConfigAndInfo ?: return TryQueueResult.OUTER_SYNC_NOT_AVAILABLE
        val modelAnalyzer = AsfpQuerySyncAnalyzer(mergedModuleInfo, asfpConfig)
        val modulesForSelectedFile = modelAnalyzer.modulesContainingSourceFile(file)
        if (modulesForSelectedFile.isEmpty()) {
            return TryQueueResult.NO_MATCHING_MODULES
        }
        val remainingTargets = modulesForSelectedFile.keys - completedModules
        if (remainingTargets.isEmpty()) {
            return TryQueueResult.ALL_MODULES_COMPLETE
        }
        val missingModules = modulesForSelectedFile.keys - enqueuedModules
        if (missingModules.isEmpty()) {
            return TryQueueResult.MODULES_IN_QUEUE
        }
        // Marking modules before the send makes a repeat request for the same file return
        // MODULES_IN_QUEUE instead of queuing them again.
        enqueuedModules.addAll(missingModules)
        val syncJob = Companion.SyncModulesOfSingleFile(project, missingModules, modelAnalyzer)
        // Sending from a new coroutine keeps this non-suspending method from waiting on the
        // rendezvous channel.
        scope.launch {
            syncs.send(syncJob)
        }
        return TryQueueResult.MODULES_IN_QUEUE
    }
}
