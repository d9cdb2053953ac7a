/*
 * Syncs the C/C++ compiler settings of Soong modules into the native workspace, one source file's
 * modules at a time. Callers use tryQueueSyncModulesOfSingleFile, which finds the modules that
 * contain a file and sends the ones not yet queued as a job on a rendezvous channel. A single
 * coroutine started in init takes jobs in order and runs syncModulesOfSingleFileImpl on the
 * default dispatcher. That sync builds configurations, pre-commits them off the UI thread, then
 * commits on the UI thread. The two module sets record what was queued and what finished, so no
 * module is synced twice.
 */
package com.android.tools.asfp.querysync

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.android.tools.idea.concurrency.createChildScope
import com.android.tools.ndk.sync.NativeWorkspaceClientType
import com.android.tools.ndk.sync.NativeWorkspaceImpl
import com.android.tools.ndk.sync.cleanFlags
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import java.io.File
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class AsfpQuerySyncQueue(private val project: Project) : Disposable {

  /**
   * A supervisor child of the application root scope tied to this service as parent disposable, so
   * the consumer loop and pending sends end when the service is disposed.
   */
  private val scope = AsfpApplicationManager.getInstance().rootScope.createChildScope(
    isSupervisor = true,
    context = CoroutineName("AsfpQuerySyncQueue"),
    parentDisposable = this,
  )

  /**
   * Capacity 0 makes send suspend until the consumer loop takes the job, which is why each send
   * runs in its own launched coroutine.
   */
  private val syncs = Channel<SyncModulesOfSingleFile>(0)
  /**
   * Modules are added here and never removed, so every module in completedModules is also here.
   */
  private val enqueuedModules: MutableSet<String> = mutableSetOf()
  private val completedModules: MutableSet<String> = mutableSetOf()

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.service<AsfpQuerySyncQueue>()

    /** A job to sync the modules that contain a particular source file.  */
    private data class SyncModulesOfSingleFile(
      val project: Project,
      val modules: Collection<String>,
      val modelAnalyzer: AsfpQuerySyncAnalyzer,
    )

    /**
     * Adds the C/C++ compiler settings of the job's modules to the native workspace.
     */
    @JvmStatic
    private fun syncModulesOfSingleFileImpl(syncJob: SyncModulesOfSingleFile) {
      // Each step below is wrapped in the catch at the end, so a failure is printed to the console
      // and never escapes to the consumer loop.
      val (project, modules, modelAnalyzer) = syncJob
      val console = SoongConsoleView.getInstance(project)
      try {
        console.print("Syncing C/C++ modules: ${modules.joinToString(",")}")

        val workspaceRo: OCWorkspace = OCWorkspace.getInstance(project)
        val workspace: OCWorkspace.ModifiableModel =
          workspaceRo.getModifiableModel(
            NativeWorkspaceClientType.ANDROID_STUDIO_FOR_PLATFORM.cidrClientKey,
            false
          )
        val soongRootFolder: File = File(modelAnalyzer.asfpConfig.repo)
        val configurations: MutableMap<String, OCResolveConfiguration.ModifiableModel> =
          mutableMapOf()

        var sourcesCount = 0
        // Sources that are not regular files under the repo root are skipped before any
        // configuration is created.
        modelAnalyzer.ccSourceInfos(modules).forEach { (moduleName, source, languageKind, compiler, flags) ->
          val moduleSourceFile = soongRootFolder.resolve(source.toString())
          if (!moduleSourceFile.isFile) return@forEach
          // One configuration per module and lunch target, keyed as the module name, "|" and the
          // lunch value, so the same module under another lunch gets a separate configuration.
          val configurationID = "${moduleName}|${modelAnalyzer.asfpConfig.lunch!!}"
          val configuration =
            workspace.getConfigurationById(configurationID)
              ?: workspace.addConfiguration(configurationID, configurationID)
          // The configuration is recorded before the VFS lookup, so it can be in the map even if
          // its source is then skipped.
          configurations[configurationID] = configuration

          val file =
            LocalFileSystem.getInstance().findFileByPath(moduleSourceFile.path) ?: return@forEach
          // Counts only sources actually added, which is the number shown on the next console
          // line.
          sourcesCount++
          val fileConfiguration = configuration.addSource(file, languageKind)
          fileConfiguration.setCompiler(ClangCompilerKind, compiler, soongRootFolder)
          fileConfiguration.setCompilerSwitches(CidrCompilerSwitches(flags.cleanFlags()))
        }

        console.print("Processing C/C++ compiler settings for $sourcesCount source files.")

        // The preparation step runs here on the background thread, leaving only commit and
        // reporting for the UI thread.
        workspace.preCommit()

        invokeAndWaitIfNeeded {
            commitAndReport(project, configurations, console, workspace)
        }

        console.print("Done.")
      } catch (t: Throwable) {
        console.print("Exception: ${t}")
        console.print("Exception: ${t.stackTraceToString()}")
      }
    }

    private fun commitAndReport(
      project: Project,
      configurations: MutableMap<String, OCResolveConfiguration.ModifiableModel>,
      console: SoongConsoleView,
      workspace: OCWorkspace.ModifiableModel
    ) {
      // The commit changes the workspace model, so it runs inside a write action, and the compiler
      // settings are processed only after it.
      WriteAction.run<Throwable> { workspace.commit() }

      // Display the messages from processing the compiler settings.
      val msgs =
        NativeWorkspaceImpl.processCompilerSettings(
          project,
          EmptyProgressIndicator(),
          configurations
        )
      msgs.values().forEach { msg -> console.print("${msg.type} ${msg.text}") }
    }
  }

  enum class TryQueueResult {
    MODULES_IN_QUEUE,
    NO_MATCHING_MODULES,
    ALL_MODULES_COMPLETE,
    OUTER_SYNC_NOT_AVAILABLE,
  }

  init {
    scope.launch {
      // Jobs are handled one at a time in arrival order. A job's modules count as complete once
      // its sync returns, including when the sync printed an exception.
      for (sync in syncs) {
        withContext(Dispatchers.Default) {
          syncModulesOfSingleFileImpl(sync)
        }
        completedModules.addAll(sync.modules)
      }
    }
  }

  override fun dispose() {
  }

  fun tryQueueSyncModulesOfSingleFile(file: File): TryQueueResult {
    val soongSyncManager = SoongSyncManager.getInstance(project)
    val modelAnalyzer = soongSyncManager.syncState?.let { syncState ->
      soongSyncManager.mergedModuleInfo
        ?.let { AsfpQuerySyncAnalyzer(it, syncState.asfpConfig) }
    }
      ?: return TryQueueResult.OUTER_SYNC_NOT_AVAILABLE

    val moduleSet = modelAnalyzer.modulesContainingSourceFile(file).keys
    if (moduleSet.isEmpty()) {
      return TryQueueResult.NO_MATCHING_MODULES
    }
    // The completion check runs first. With modules {a, b}, completed {a} and enqueued {a, b}, b
    // still remains, nothing new is queued, and the result is MODULES_IN_QUEUE.
    val modulesRemaining = moduleSet.minus(completedModules)
    if (modulesRemaining.isEmpty()) {
      return TryQueueResult.ALL_MODULES_COMPLETE
    }
    // Only modules never queued before are sent. If enqueued is {a}, this job carries just {b}.
    val modulesToEnqueue = moduleSet.minus(enqueuedModules)
    if (modulesToEnqueue.isEmpty()) {
      return TryQueueResult.MODULES_IN_QUEUE
    }
    // The modules are marked as queued before the send is launched, so a repeated call for the
    // same file returns MODULES_IN_QUEUE without queuing a second job.
    enqueuedModules.addAll(modulesToEnqueue)
    scope.launch {
      syncs.send(SyncModulesOfSingleFile(project, modulesToEnqueue, modelAnalyzer))
    }
    return TryQueueResult.MODULES_IN_QUEUE
  }
}
