package com.android.tools.asfp.cxx

import com.android.altlang.clangd.lsp.isCxxFile
import com.android.altlang.cpp.lang.FileTypeHelpers
import com.android.tools.asfp.ninja.CompileRow
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.testFramework.LightVirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a plain-text report of every compile command recorded in the Ninja compile index for the
 * selected C/C++ file: one section per variant, each showing module, compiler, and full flags.
 */
class ShowCompileCommandsAction : AnAction() {
  /**
   * update() runs on a background thread, so the file-type check here does not block the UI.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
    // The action is hidden, not just disabled, without a project, a file, or a C/C++ file type.
    e.presentation.isEnabledAndVisible =
      project != null && file != null && FileTypeHelpers.isCxxFile(file)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // The snapshot is read once, so the whole report is built from a single index state.
    val snapshot = AsfpCxxQuerySync.getInstance(project).currentSnapshot()
    val path = file.path
    val report =
      runWithModalProgressBlocking(project, "Reading Clang Compiler Flags...") {
        // Index scans + flag rendering are blocking IO/CPU; keep them off the UI thread.
        withContext(Dispatchers.IO) { formatCompileCommandsReport(snapshot, path) }
      }
    // The report lives in memory only. Including the file name in the title keeps tabs for
    // different sources distinguishable.
    val virtualFile = LightVirtualFile("Clang Compiler Flags (${file.name})", PlainTextFileType.INSTANCE, report)
    FileEditorManager.getInstance(project).openFile(virtualFile, true)
  }

  companion object {
    // Converts the given path to a source path relative to the snapshot, then reports its ranked rows.
    fun formatCompileCommandsReport(
      snapshot: NinjaIndexSnapshot?,
      pathOrRelPath: String,
    ): String {
      // A message is returned instead of an empty string so the opened tab explains why nothing is
      // listed.
      if (snapshot == null) {
        return "Ninja compile index is not loaded yet for $pathOrRelPath\n"
      }
      val relPath = snapshot.toRelativeSourcePath(pathOrRelPath)
      // The first ranked row becomes the primary marker.
      val rows = snapshot.rankRows(relPath)
      return formatCompileCommandsReport(
        relPath,
        rows,
        rows.firstOrNull(),
        snapshot.androidBuildTop.toString(),
      )
    }

    /**
     * Renders [rows] for [relPath] in the order given. A row matching [primaryRow] by module,
     * variant, and flag group is tagged `[PRIMARY]`; pass null for no primary marker.
     */
    fun formatCompileCommandsReport(
      relPath: String,
      rows: List<CompileRow>,
      primaryRow: CompileRow?,
      workingDirectory: String,
    ): String {
      if (rows.isEmpty()) {
        return "No compile commands found for $relPath\n"
      }
      return buildString {
        appendLine("Source: $relPath")
        appendLine("Working Directory: $workingDirectory")
        appendLine("Variants (${rows.size}):")
        appendLine()
        for ((idx, c) in rows.withIndex()) {
          // Rows are matched on module, variant and flag group rather than by reference, so every
          // row equal on all three is tagged.
          val isPrimary =
            primaryRow != null &&
              c.module == primaryRow.module &&
              c.variant == primaryRow.variant &&
              c.flagGroupId == primaryRow.flagGroupId
          val prefix = if (isPrimary) "[PRIMARY] " else ""
          // Sections are numbered from 1.
          appendLine("=== ${idx + 1}. ${prefix}Module: ${c.module} | Variant: ${c.variant} | Type: ${c.moduleType} ===")
          appendLine("Module Directory: ${c.moduleDir}")
          appendLine("Compiler: ${c.compiler}")
          appendLine("Flags (${c.flags.size}):")
          for (flag in c.flags) appendLine("  $flag")
          appendLine()
        }
      }
    }
  }
}
