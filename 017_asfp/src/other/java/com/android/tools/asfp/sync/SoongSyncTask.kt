/*
 * Runs one Soong sync of an Android source tree as a cancellable background coroutine. First a
 * bash step runs envsetup and lunch to read the page size and ANDROID_PRODUCT_OUT, and a second
 * step builds module-info.json. An optional step links the Rust project file, then the project
 * model is rebuilt from the merged module info and the modules it asks for are built in batches
 * sized to fit the argument limit. Each step relies on fields set by an earlier one, so the order
 * in run matters. Child processes are tracked on a shared stack so cancellation or disposal can
 * kill them, and the coroutine's outcome is routed to a success, failure or cancel handler that
 * reports to the sync manager.
 */
package com.android.tools.asfp.sync

import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.diagnostic.Logger
import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.application.GcertExpiredException
import com.android.tools.asfp.application.GcertManager
import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.config.OtherLanguage
import com.android.tools.asfp.cxx.createNativeWorkspaceModifierTask
import com.android.tools.asfp.cxx.createNativeWorkspaceResetTask
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.soong.BpDepsNotFoundException
import com.android.tools.asfp.soong.BuildArtifactMergedModuleInfo
import com.android.tools.asfp.soong.LanguageAwareModuleInfo
import com.android.tools.asfp.soong.LibraryEditor
import com.android.tools.asfp.soong.MergedModuleInfo
import com.android.tools.asfp.soong.ModuleEditor
import com.android.tools.asfp.soong.SingleImlProjectMapper
import com.android.tools.asfp.soong.SoongIdeaProject
import com.android.tools.asfp.soong.SoongIml
import com.android.tools.asfp.soong.VcsEditor
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.util.progress.reportProgress
import org.jetbrains.kotlin.idea.util.getSourceRoots
import java.nio.file.Files
import java.nio.file.Path
import java.util.Stack
import java.util.concurrent.CancellationException
import javax.swing.event.HyperlinkEvent
import kotlin.io.path.relativeToOrNull
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the state for one sync, which run drives; dispose kills any process the task still owns.
 */
class SoongSyncTask(
    val project: Project,
    val asfpConfig: AsfpProjectConfig,
    val trigger: SoongSyncStats.Trigger
) : Runnable, Disposable {
    private val consoleView = SoongConsoleView.getInstance(project)
    private val syncManager = SoongSyncManager.getInstance(project)


    private val androidBuildTop = Path.of(asfpConfig.repo)
    private val lunchTarget = asfpConfig.lunch
    private val directoriesConfig = asfpConfig.directories
    private val modulesConfig = asfpConfig.modules
    private val buildConfig = asfpConfig.buildConfig
    private val syncEnv = asfpConfig.env
    private val syncBuildFlags = buildConfig.flags

    /**
     * Processes started by executeProcess that have not finished yet; cleanUp pops and destroys
     * them, and executeProcess also removes each one itself in its finally block.
     */
    private val activeProcesses = Stack<ProcessHandler>()

    /**
     * Byte budget used to size module batches. It starts at 128 KiB and is replaced by the page
     * size times 32 once preSyncPrep reads it, so a 4096-byte page gives 131072, the same value.
     */
    private var maxArgStrlen = 128 * 1024
    /**
     * Set by the ANDROID_PRODUCT_OUT listener in preSyncPrep; refreshmod, constructIdeaProject and
     * onSuccess read it, so they must run after that step has seen the line.
     */
    private lateinit var androidProductOut: Path
    /**
     * Set in constructIdeaProject and later handed to the sync manager by onSuccess.
     */
    private lateinit var mergedModuleInfo: MergedModuleInfo<*>

    companion object {
        @JvmStatic
        fun create(project: Project, config: AsfpProjectConfig, trigger: SoongSyncStats.Trigger): SoongSyncTask {
            return SoongSyncTask(project, config, trigger)
        }
    }

    override fun dispose() {
        cleanUp()
    }

    override fun run() {
        syncManager.scope.launch(CoroutineExceptionHandler { _, exception ->
            LOG.warn("Failed to sync project", exception)
        }) {
            withBackgroundProgress(project, "Syncing project", cancellable = true) {
                consoleView.print("Syncing targets:\n\n" + directoriesConfig + modulesConfig)
                // The five steps run in sequence inside one progress reporter; an exception in any
                // of them stops the rest and reaches handleRunCompletion through
                // invokeOnCompletion.
                reportProgress { reporter ->
                    with (reporter) {
                        preSyncPrep()
                        refreshmod()
                        setupRustSupport()
                        val ideaProject = constructIdeaProject()
                        buildDependencies(ideaProject)
                    }
                }
            }
        }.invokeOnCompletion {
            // Receives null on normal completion, a CancellationException on cancel, or the thrown
            // error otherwise.
            handleRunCompletion(it)
        }
    }

    fun cleanUp() {
        // Popping until the stack is empty destroys every tracked process, newest first.
        while (activeProcesses.isNotEmpty()) {
            val p = activeProcesses.pop()
            p.destroyProcess()
        }
    }

    private suspend fun ProgressReporter.preSyncPrep() {
        consoleView.print("---\n\nPreparing for sync...\n")
        indeterminateStep("Preparing for sync...") {
            // Prompt user to refresh gcert before syncing
            if (AsfpApplicationManager.getInstance().isInternal && !GcertManager.getInstance().hasProdAccess) {
                ToolWindowManager.getInstance(project).notifyByBalloon(
                    "Soong",
                    MessageType.ERROR,
                    "LOAS certs are required to sync!\n<a href=\"refresh\">Refresh gcert and sync</a>",
                    null
                ) { hyperlinkEvent: HyperlinkEvent ->
                    if (hyperlinkEvent.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                        syncManager.scope.launch {
                            GcertManager.getInstance().refreshGcert()
                            syncManager.syncProject(trigger)
                        }
                    }
                }
                throw GcertExpiredException()
            }

            // The dollar sign is escaped so that bash, not Kotlin, expands the substitution; the
            // output line looks like PAGESIZE=4096.
            val echoPagesizeCmd = "echo PAGESIZE=\$(getconf PAGESIZE)"
            val echoOutDirCmd = "echo ANDROID_PRODUCT_OUT=\$ANDROID_PRODUCT_OUT"
            // All commands are joined with && into one bash -c string, so a failing lunch stops
            // the later echo and the process exits non-zero.
            val commandLine = (
                listOf("/bin/bash", "-c") + listOf(
                    echoPagesizeCmd,
                    "source build/envsetup.sh",
                    "lunch %s".format(lunchTarget),
                    echoOutDirCmd
                ).joinToString(" && ")
            ).let(::GeneralCommandLine).withWorkDirectory(androidBuildTop.toString())
                .withEnvironment(syncEnv)
            val processHandler = SyncTaskProcessHandler(commandLine)
            consoleView.attachToProcess(processHandler)
            processHandler.addProcessListener(object : ProcessAdapter() {
                private val pagesizePrefix = "PAGESIZE="
                // Reads only the first stdout line with the prefix; the listener is removed in
                // finally, so a value that fails toInt is not retried on later lines.
                override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                    val text = event.text.trim()
                    if (outputType == ProcessOutputType.STDOUT && text.startsWith(pagesizePrefix)) {
                        try {
                            maxArgStrlen = text.removePrefix(pagesizePrefix).toInt() * 32
                            consoleView.print("Updating MAX_ARG_STRLEN to $maxArgStrlen")
                        } finally {
                            processHandler.removeProcessListener(this)
                        }
                    }
                }
            })
            processHandler.addProcessListener(object : ProcessAdapter() {
                private val androidProductOutPrefix = "ANDROID_PRODUCT_OUT="
                override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                    val text = event.text.trim()
                    // The isInitialized check keeps the first matching line even if another
                    // arrives before the listener is removed; normalize drops redundant segments
                    // such as "./".
                    if (!::androidProductOut.isInitialized &&
                        outputType == ProcessOutputType.STDOUT &&
                        text.startsWith(androidProductOutPrefix)
                    ) {
                        androidProductOut = text
                            .removePrefix(androidProductOutPrefix)
                            .let(Path::of)
                            .normalize()
                        consoleView.print("Found ANDROID_PRODUCT_OUT: $androidProductOut")
                        processHandler.removeProcessListener(this)
                    }
                }
            })

            // Both listeners are attached before the process starts, so early output is not
            // missed.
            executeProcess(processHandler)
        }
    }

    private suspend fun ProgressReporter.refreshmod() {
        consoleView.print("---\n\nAnalyzing build graph...\n")
        indeterminateStep("Analyzing build graph...") {
            // module-info.json is named relative to the build top. For example, build top /src and
            // product out /src/out/target/product/x give out/target/product/x/module-info.json,
            // while a product out outside /src yields a path starting with ".." and fails.
            val moduleInfoPath = (
                androidProductOut.relativeToOrNull(androidBuildTop)?.takeIf { !it.startsWith("..") }
                    ?: error("ANDROID_PRODUCT_OUT ($androidProductOut) is not a " +
                        "descendant of ANDROID_BUILD_TOP ($androidBuildTop)")
                ).resolve("module-info.json")

            val commandLine = (
                    listOf("/bin/bash", "-c") + listOf(
                "source build/envsetup.sh",
                "lunch %s".format(lunchTarget),
                "m${syncBuildFlags.joinToString(" ", " ", " ").ifBlank { " " }}$moduleInfoPath"
            ).joinToString(" && ")
                    ).let(::GeneralCommandLine)
                .withWorkDirectory(androidBuildTop.toString())
                .withEnvironment(syncEnv)

            val processHandler = SyncTaskProcessHandler(commandLine).withBuildFailureMonitor(true)
            consoleView.attachToProcess(processHandler)

            executeProcess(processHandler)
        }
    }

    private suspend fun ProgressReporter.setupRustSupport() {
        // Skips silently unless Rust is enabled in the config and Soong has already written
        // out/soong/rust-project.json.
        if (!asfpConfig.otherLanguages.contains(OtherLanguage.RUST)) {
            return
        }

        val rustProjectJson = androidBuildTop.resolve("out/soong/rust-project.json")
        if (!Files.exists(rustProjectJson)) {
            return
        }

        consoleView.print("---\n\nEnabling rust support...\n")
        indeterminateStep("Enabling rust support...") {
            val symlink = androidBuildTop.resolve("rust-project.json")
            // Any existing file at the link path is removed first, since createSymbolicLink fails
            // when that path already exists.
            Files.deleteIfExists(symlink)
            Files.createSymbolicLink(symlink, rustProjectJson)
            consoleView.print("Symlink created at: $symlink")
        }
    }

    private suspend fun ProgressReporter.constructIdeaProject(): SoongIdeaProject {
        consoleView.print("---\n\nConstructing project...\n")
        return indeterminateStep("Constructing project...") {
            // Built from the artifacts of the previous steps and stored so that onSuccess can pass
            // it on.
            mergedModuleInfo = BuildArtifactMergedModuleInfo(androidBuildTop, androidProductOut)
            val ideaProject = SingleImlProjectMapper(
                project,
            ).projectForModules(asfpConfig, mergedModuleInfo)
            // Library and module edits are staged in one models provider and only applied by the
            // commit below.
            val modelsProvider = ProjectDataManager.getInstance().createModifiableModelsProvider(project)
            val libEditor = LibraryEditor(project, androidBuildTop, modelsProvider)
            val moduleEditor = ModuleEditor(project, androidBuildTop, modelsProvider)
            libEditor.setProjectLibraries(ideaProject.libs)
            moduleEditor.setModules(ideaProject.imls)

            // The commit runs in a write action on the EDT, and orphan files are deleted only
            // after the new model is in place.
            edtWriteAction {
                modelsProvider.commit()
                libEditor.deleteOrphanXmls()
                moduleEditor.deleteOrphanImls()
            }

            // Source roots of every module, minus anything under the build output directory,
            // become the git roots to track.
            ProjectUtil.getModules(project)
                .flatMap {
                    it.getSourceRoots().toList()
                }
                .map {
                    Path.of(it.path).normalize()
                }
                .filter {
                    !it.startsWith(androidBuildTop.resolve("out"))
                }
                .let {
                    VcsEditor(project, androidBuildTop).updateGitRoots(it)
                }

            // With query sync enabled, the native workspace is only reset. Otherwise the C/C++
            // module infos of all mapped modules are collected and handed, with the clang flag
            // files, to the workspace modifier.
            if (AsfpApplicationManager.getInstance().cxxQuerySyncEnabled) {
                createNativeWorkspaceResetTask(project).queue()
            } else {
                val ccModules = ideaProject.imls
                    .flatMap(SoongIml::soongModules)
                    .map(mergedModuleInfo::moduleInfoFor)
                    .filterIsInstance<LanguageAwareModuleInfo.CcModuleInfo>()
                    .toSet()

                createNativeWorkspaceModifierTask(
                    project, androidBuildTop, mergedModuleInfo.clangCFile,
                    mergedModuleInfo.clangCppFile, ccModules, consoleView).queue()
            }

            consoleView.print("Project successfully updated!")
            return@indeterminateStep ideaProject
        }
    }

    private suspend fun ProgressReporter.buildDependencies(ideaProject: SoongIdeaProject) {
        indeterminateStep("Building dependencies...") {
            val modulesToBuild = ideaProject.imls
                .flatMap(SoongIml::soongModulesToBuild)
                .toSet()

            if (modulesToBuild.isEmpty()) {
                consoleView.print("---\n\nNo modules to build, skipping...\n")
                return@indeterminateStep
            }

            // Note: MAX_ARG_STRLEN = number of bytes in a string param for kernel to support
            // because we don't know how many bytes other params take, we use this as rough
            // approximation limit
            val moduleArgChunks = splitModulesIntoChunks(modulesToBuild, maxArgStrlen - 10 * 1000)
            // Each batch is written to a temporary file and read back by bash with $(< file),
            // which keeps the module list out of the bash -c string itself.
            val argsFiles = moduleArgChunks.map { modules ->
                val argsFile = Files.createTempFile(null,null)
                val args = modules.joinToString(" ")
                Files.write(argsFile, args.toByteArray())
                argsFile
            }

            val flags = syncBuildFlags.joinToString(" ", " ", " ").ifBlank { " " }
            // Batches run one after another in a single shell, chained with &&, and -k lets m keep
            // building other targets after a failure within a batch.
            val makeCommand = argsFiles.joinToString(" && ") { argsFile ->
                "m -k${flags}" + "$(< $argsFile)"
            }
            val commandLine = (
                    listOf("/bin/bash", "-c") + listOf(
                "source build/envsetup.sh",
                "lunch %s".format(lunchTarget),
                makeCommand
            ).joinToString(" && ")
                    ).let(::GeneralCommandLine)
                .withWorkDirectory(androidBuildTop.toString())
                .withEnvironment(syncEnv)

            val processHandler = SyncTaskProcessHandler(commandLine).withBuildFailureMonitor(false)
            consoleView.attachToProcess(processHandler)

            consoleView.print("---\n\nBuilding ${modulesToBuild.size} modules in ${moduleArgChunks.size} batch" +
                "${if (moduleArgChunks.size == 1) "" else "es"}...\n")
            // The temp files are deleted in executeProcess's finally block whether the build
            // succeeds, fails or is cancelled. A false result only means exit code -1, because
            // other non-zero codes throw from executeProcess.
            executeProcess(processHandler, cleanUp = { argsFiles.forEach(Files::deleteIfExists) }).let {
                if (it) {
                    consoleView.print("All dependencies successfully built!")
                } else {
                    consoleView.printErr("Some dependencies failed to build - symbols may not all resolve!")
                }
            }

            // Refreshes the whole source tree in the VFS so that newly built outputs become
            // visible.
            runInEdt {
                VfsUtil.markDirtyAndRefresh(true, true, true, androidBuildTop.toFile())
            }
        }
    }

    // returns true if process exited w/ code 0, else false (if process killed)
    private fun CoroutineScope.executeProcess(processHandler: SyncTaskProcessHandler, cleanUp: () -> Unit = {}): Boolean {
        // Destroys the process once the scope is no longer active
        fun monitorForCancel() {
            // Polls once a second from a child coroutine. It stops when the process dies, and
            // destroys the process once this coroutine is no longer active, as after a cancelled
            // sync. Thread.sleep blocks the thread it runs on.
            launch {
                while (true) {
                    if (!processHandler.process.isAlive) break
                    else if (!isActive) {
                        processHandler.destroyProcess()
                        break
                    } else {
                        Thread.sleep(1000L)
                    }
                }
            }
        }

        try {
            activeProcesses.add(processHandler)
            processHandler.startNotify()
            monitorForCancel()
            // Blocks until the process ends, either on its own or when the monitor or cleanUp
            // destroys it.
            processHandler.waitFor()

            // Turns a cancelled scope into a CancellationException before the exit code is
            // checked, so a process killed by cancellation is reported as cancelled.
            ensureActive()
            // An exit code of -1 is treated as killed and returns false without failing the sync;
            // any other non-zero code throws IllegalStateException.
            if (processHandler.exitCode == -1) {
                return false
            }

            check(processHandler.exitCode == 0) {
                "Subprocess execution failed"
            }
        } finally {
            // Runs on every exit path: the process is destroyed if it is still running, it is
            // untracked, and the caller's cleanUp runs last.
            processHandler.destroyProcess()
            activeProcesses.remove(processHandler)
            cleanUp()
        }

        return true
    }

    private fun onFinished() {
        // Each handler returns early once the project is disposed, so nothing touches its services
        // afterwards.
        if (project.isDisposed) return
        syncManager.onSyncEnd(this)
    }

    private fun onSuccess() {
        if (project.isDisposed) return
        // In unit test mode, onSuccess stops after printing, so neither onSyncSuccess nor
        // onSyncEnd is called.
        if (ApplicationManager.getApplication().isUnitTestMode) {
            consoleView.print("Task successful!")
            return
        }
        syncManager.onSyncSuccess(asfpConfig, androidProductOut, mergedModuleInfo)
        consoleView.print("---\n\nFinished syncing project!")
        onFinished()
    }

    private fun onThrowable(error: Throwable) {
        if (project.isDisposed) return
        syncManager.onSyncFail()
        consoleView.printErr(error.stackTraceToString())

        // Adds the two collection variables to the saved build env and stores the new config; they
        // take effect only on the next sync.
        if (error is BpDepsNotFoundException) {
            AsfpProjectManager.getInstance(project).setAsfpConfig(
                asfpConfig.copy(buildConfig = buildConfig.copy(env =
                buildConfig.env + mapOf(
                    "SOONG_COLLECT_JAVA_DEPS" to "1",
                    "SOONG_COLLECT_CC_DEPS" to "1",
                )
                ))
            )
            consoleView.printErr("Attempting to mitigate by automatically adding environment " +
                "variables: SOONG_COLLECT_JAVA_DEPS and SOONG_COLLECT_CC_DEPS. Please sync again!")
        } else {
            consoleView.printErr("---\n\nSync unsuccessful!")
        }
        onFinished()
    }

    private fun onCancel() {
        if (project.isDisposed) return
        syncManager.onSyncCancel()
        consoleView.printErr("---\n\nSync cancelled!")
        onFinished()
    }

    private fun handleRunCompletion(e: Throwable?) {
        // CancellationException must stay before Exception because it is a subclass; Throwables
        // that are not Exceptions match no branch, so no handler runs for them.
        when (e) {
            is CancellationException -> onCancel()
            is Exception -> onThrowable(e)
            null -> onSuccess()
        }
    }
}

const val LUNCH_CMD = "lunch %s"
const val ENVSETUP_CMD = "source build/envsetup.sh"
/**
 * The default cap of 1000 modules per batch in splitModulesIntoChunks comes from this value
 * divided by 10.
 */
const val M_CMD_BUFFER_LEN = 10000

/**
 * Splits [modules] into chunks whose joined length (one separator per module) stays within [maxLen]
 * and which hold at most [maxNumModules] modules each.
 */
@VisibleForTesting
fun splitModulesIntoChunks(
  modules: Set<String>,
  maxLen: Int,
  maxNumModules: Int = M_CMD_BUFFER_LEN / 10,
): List<Set<String>> {
  // Each module must be strictly shorter than maxLen, so a module plus its separator always fits
  // in an empty chunk and, with a positive maxNumModules, no empty chunk is emitted. An empty set
  // fails with IllegalArgumentException.
  require(modules.isNotEmpty() && modules.all { it.length < maxLen })

  val moduleChunks = mutableListOf<Set<String>>()
  val currentChunk = mutableListOf<String>()
  var currentLen = 0

  for (module in modules) {
    // A chunk is flushed before adding a module that would push it past maxLen, or when it already
    // holds maxNumModules. Example: {"ab","cde","f"} with maxLen 6: ab gives length 3, cde would
    // reach 7 so [ab] is flushed, then cde and f fill 4 and 6, giving [[ab],[cde,f]].
    if (currentLen + module.length + 1 > maxLen || currentChunk.size == maxNumModules) {
      moduleChunks.add(currentChunk.toSet())
      currentChunk.clear()
      currentLen = 0
    }
    currentChunk.add(module)
    currentLen += module.length + 1
  }
  // The last chunk is always added and holds at least the final module, since each module is added
  // after any flush.
  moduleChunks.add(currentChunk.toSet())

  return moduleChunks
}

/**
 * Declared as a getter, so the logger is looked up on each use.
 */
private val LOG
  get() = Logger.getInstance(SoongSyncTask::class.java)
