/*
 * Rebuilds the C/C++ workspace model for the given cc modules in two phases. configureCc does the
 * heavy work under a progress indicator. It clears a modifiable workspace model and fills it
 * through setupCcWorkspace from the analyzer's source infos. It then schedules compiler-info
 * extraction for each configuration the setup touched, waits for all of it, prints errors and
 * warnings, and pre-commits. setupNativeWorkspace then commits that same model inside an EDT write
 * action and prints the setup counters. The order clear, setup, preCommit, commit must hold.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.querysync.AsfpQuerySyncAnalyzer
import com.android.tools.asfp.querysync.CcWorkspaceSetupResult
import com.android.tools.asfp.querysync.setupCcWorkspace
import com.android.tools.asfp.soong.LanguageAwareModuleInfo
import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.android.tools.ndk.sync.NativeWorkspaceClientType
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Configure Clang/Cidr files with the right compile flags.
 */
suspend fun CoroutineScope.setupNativeWorkspace(
    console: SoongSyncConsoleView,
    task: SoongSyncTask,
    ccModules: Set<LanguageAwareModuleInfo.CcModuleInfo>
) {
    // coroutineToIndicator runs the blocking configuration with a ProgressIndicator, which the
    // compiler-info session needs.
    val (rw, setupResult) = coroutineToIndicator { indicator ->
        configureCc(console, task, ccModules, indicator)
    }
    // Only the commit and the summary run in the write action; all the slow work finished earlier.
    edtWriteAction {
        console.print("Committing C/C++")
        rw.commit()
        console.print("Finished configuring C/C++")
        console.print("  - ${setupResult.irregularFilesCount} irregular files skipped.")
        console.print("  - Virtual file not found for ${setupResult.noVirtualFileCount} paths.")
        console.print("  - ${setupResult.unsupportedFileCount} unsupported files.")
        console.print("  - ${setupResult.skippedConfigsCount} skipped configs.")
    }
}

private fun configureCc(
    console: SoongSyncConsoleView,
    task: SoongSyncTask,
    ccModules: Set<LanguageAwareModuleInfo.CcModuleInfo>,
    indicator: ProgressIndicator
): Pair<OCWorkspace.ModifiableModel, CcWorkspaceSetupResult> {
    console.print("Configuring C/C++")
    val languageUtils = LanguageUtils.getInstance()
    val workingDir = File(task.androidBuildTop.toString())
    val ro = OCWorkspace.getInstance(task.project)
    // The modifiable model is requested with the platform client key, and it stays uncommitted
    // until setupNativeWorkspace commits it.
    val rw = ro.getModifiableModel(NativeWorkspaceClientType.ANDROID_STUDIO_FOR_PLATFORM.cidrClientKey)

    val info = task.mergedModuleInfo
    val analyzer = AsfpQuerySyncAnalyzer(info, task.asfpConfig)
    val modules = ccModules.map { it.soongModuleInfo.moduleName }
    // Clearing first means the model ends up holding only the configurations built for this sync's
    // modules.
    rw.clear()
    // share identical compiler switches through the workspace interner
    fun intern(flags: CidrCompilerSwitches): CidrCompilerSwitches = rw.interner.intern(flags) as CidrCompilerSwitches
    // setupCcWorkspace receives interning and file-support checks as callbacks, so the same module
    // list drives both the source infos and the module set.
    val setupResult = setupCcWorkspace(analyzer.ccSourceInfos(modules), modules.toSet(), rw, workingDir, ::intern, languageUtils::isSupportedFile)
    console.print("setupCcWorkspace: configuredFiles=${setupResult.configuredFilesCount}, " +
            "noVirtualFile=${setupResult.noVirtualFileCount}, " +
            "unsupportedFile=${setupResult.unsupportedFileCount}, " +
            "skippedConfigs=${setupResult.skippedConfigsCount}, " +
            "touchedConfigs=${setupResult.touchedConfigurations.size}")

    // collect compiler information
    console.print("Collecting compiler info...")
    val compilerInfoSession = CompilerInfoCache().createSession(indicator)
    val messages = MultiMap<String, CompilerInfoCache.Message>()
    val environment = CidrToolEnvironment()
    // Each touched configuration is scheduled with a default tool environment, and the build top
    // serves as its working directory.
    setupResult.touchedConfigurations.forEach { (id, c) -> compilerInfoSession.schedule(id, c, environment, task.androidBuildTop.toString()) }
    console.print("Scheduled ${setupResult.touchedConfigurations.size} configurations for compiler info extraction.")
    // This blocks until every scheduled extraction ends, filling messages keyed by configuration
    // id.
    compilerInfoSession.waitForAll(messages)
    console.print("Compiler info extraction completed.")
    // Only ERROR and WARNING messages reach the console; other message types are dropped.
    messages.entrySet().forEach { (configId, msgList) ->
        msgList.forEach { message ->
            when (message.type) {
                CompilerInfoCache.Message.Type.ERROR ->
                    console.printErr("Compiler info error in $configId: ${message.text}")
                CompilerInfoCache.Message.Type.WARNING ->
                    console.print("Compiler info warning in $configId: ${message.text}")
                else -> {}
            }
        }
    }
    console.print("Pre-committing C/C++")
    // preCommit runs here, off the EDT, so the write action only has to call commit.
    rw.preCommit()
    return Pair(rw, setupResult)
}
