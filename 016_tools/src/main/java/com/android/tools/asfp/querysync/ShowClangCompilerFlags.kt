/*
 * For the file selected in the IDE, collects each resolve configuration's compiler executable,
 * working directory and switches, and runs that compiler with -fsyntax-only once per
 * configuration, in parallel, inside a build-view session. The launching coroutine appends each
 * configuration's details to a shared buffer before starting its run. After every run finishes,
 * the buffer opens as an in-memory plain-text editor and the Build tool window is activated.
 */
package com.android.tools.asfp.querysync

import com.android.tools.asfp.cxx.diagnostic.ShowClangFlagsBuildSession
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.ndk.configuration.cxxLanguageKindFromExtension
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class ShowClangCompilerFlags : AnAction() {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val vf = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // A file without an extension is ignored, because the language kind is derived from the
    // extension.
    val extension = vf.extension ?: return

    val syncManager = SoongSyncManager.getInstance(project)
    // Nothing runs while the sync manager reports a job in progress.
    if (syncManager.isJobInProgress()) return

    syncManager.scope.launch {
      val sb = StringBuilder()
      val languageKind = cxxLanguageKindFromExtension(extension)
      val ro = OCWorkspace.getInstance(project)
      val configurations = ro.getConfigurationsForFile(vf)
      // use closes the session once the supervisorScope returns, which happens after all runs are
      // joined or if one throws.
      ShowClangFlagsBuildSession.open(project, "Building").use { build ->
        supervisorScope {
          // One syntax-only clang run per resolve configuration that has a complete compiler setup.
          val jobs = configurations.mapNotNull { c ->
            val settings = c.getCompilerSettings(languageKind, vf)
            // A configuration missing any of these three settings is skipped and adds nothing to
            // the text.
            val clang = settings.compilerExecutable ?: return@mapNotNull null
            val workingDir = settings.compilerWorkingDir  ?: return@mapNotNull null
            val switches = settings.compilerSwitches ?: return@mapNotNull null
            val flags = switches.getList(CidrCompilerSwitches.Format.BASH_SHELL)
            sb.appendLine("Configuration: ${c.name}")
            sb.appendLine(settings.compilerWorkingDir)
            sb.appendLine(settings.compilerExecutable)
            sb.appendLine(flags.joinToString("\n"))
            // Under supervisorScope, a failing run does not cancel the other configurations' runs.
            launch(Dispatchers.IO) {
              // The arguments are -fsyntax-only, the file path, then the configuration's flags,
              // and the run is labelled with the configuration name.
              build.executeProcessInBuildView(
                clang.toString(),
                workingDir.toString(),
                vf.path,
                listOf("-fsyntax-only", vf.path) + flags,
                c.name
              )
            }
          }
          // Waiting here keeps the session open until every compiler run has ended.
          jobs.joinAll()
        }
      }
      val infoFile = LightVirtualFile(
        "Clang Compiler Flags",
        PlainTextFileType.INSTANCE,
        sb.toString())
      // The editor and tool window calls are made on the Main dispatcher.
      withContext(Dispatchers.Main) {
        FileEditorManager.getInstance(project).openFile(infoFile, true)
        ToolWindowManager.getInstance(project).getToolWindow("Build")?.activate(null)
      }
    }
  }

  companion object {
    val log = Logger.getInstance(ShowClangCompilerFlags::class.java)
  }
}
