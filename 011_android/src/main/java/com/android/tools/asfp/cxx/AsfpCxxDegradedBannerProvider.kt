/*
 * Builds editor banners for C/C++ files whose language services are degraded.
 * collectNotificationData gets the text from getBannerText, which needs a current config and a
 * tracked file state. It then picks a warning or info panel and adds Retry and Show Log actions
 * based on that same file state. formatBannerText maps each file state to its message, returning
 * null for T2_EXACT so that no banner appears.
 */
package com.android.tools.asfp.cxx

import com.android.altlang.clangd.lsp.isCxxFile
import com.android.altlang.cpp.lang.FileTypeHelpers
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import java.nio.file.Path
import java.util.function.Function
import javax.swing.JComponent

/**
 * Shows an editor banner for C/C++ files whose language services are degraded, explaining the
 * reduced feature set. It renders nothing for T2-exact or non-C/C++ files.
 */
class AsfpCxxDegradedBannerProvider : EditorNotificationProvider {
  override fun collectNotificationData(
    project: Project,
    file: VirtualFile,
  ): Function<in FileEditor, out JComponent>? {
    // A null text means no banner for this editor.
    val text = getBannerText(project, file) ?: return null
    val sync = AsfpCxxQuerySync.getInstance(project)
    val state = sync.getFileState(file)
    // Only INDEX_FAILED gets a warning panel and the Show Log link; every other degraded state is
    // shown as info.
    val isFailure = state == AsfpCxxFileState.INDEX_FAILED
    val showRetry = offersRetry(state)
    // State and text are read once here; each editor's panel is then built from those captured
    // values.
    return Function { fileEditor ->
      val panel =
        EditorNotificationPanel(
          fileEditor,
          if (isFailure) EditorNotificationPanel.Status.Warning
          else EditorNotificationPanel.Status.Info,
        )
      panel.text = text
      if (showRetry) {
        // Retry asks the sync to bring the index up to date in the background.
        panel.createActionLabel("Retry") { sync.ensureIndexFreshAsync() }
      }
      if (isFailure) {
        panel.createActionLabel("Show Log", SHOW_LOG_ACTION_ID)
      }
      panel
    }
  }

  companion object {
    private const val SHOW_LOG_ACTION_ID = "ShowLog"

    /** Whether failed/cancelled index states expose a retry action in the editor banner. */
    internal fun offersRetry(state: AsfpCxxFileState?): Boolean =
      state == AsfpCxxFileState.INDEX_FAILED || state == AsfpCxxFileState.INDEX_CANCELLED

    /**
     * The banner message for [file], or null when nothing should be shown (not a C/C++ file, no
     * project configuration, T2-exact, or the file has no tracked state).
     */
    fun getBannerText(project: Project, file: VirtualFile): String? {
      if (!FileTypeHelpers.isCxxFile(file)) return null
      val sync = AsfpCxxQuerySync.getInstance(project)
      val config = sync.currentConfig() ?: return null
      val state = sync.getFileState(file) ?: return null
      return formatBannerText(state, config.product, sync.indexState.value)
    }

    /**
     * Unlike the VirtualFile overload, this one does no C/C++ file type check.
     */
    fun getBannerText(project: Project, filePath: Path): String? {
      val sync = AsfpCxxQuerySync.getInstance(project)
      val config = sync.currentConfig() ?: return null
      val state = sync.getFileState(filePath) ?: return null
      return formatBannerText(state, config.product, sync.indexState.value)
    }

    fun formatBannerText(
      state: AsfpCxxFileState,
      product: String,
      indexState: AsfpCxxIndexState,
    ): String? = when (state) {
      AsfpCxxFileState.T2_EXACT -> null
      AsfpCxxFileState.T1_INDEXING_OR_PARSING ->
        "Preparing C/C++ language services for $product — syntax-only while indexing completes…"
      AsfpCxxFileState.T2_MISSING_INPUTS ->
        "Some headers this file includes haven't been built for $product — showing only those " +
          "includes until the module is built"
      AsfpCxxFileState.T3_NOT_IN_BUILD_GRAPH ->
        "Not compiled for $product — showing syntax-only language services"
      AsfpCxxFileState.INDEX_FAILED -> {
        // The failure summary is only available when the index state is Failed; otherwise "unknown
        // error" is shown.
        val summary = (indexState as? AsfpCxxIndexState.Failed)?.summary ?: "unknown error"
        "C/C++ compile index for $product failed to build ($summary) — showing fallback language services"
      }
      // This message does not name the product, unlike the others.
      AsfpCxxFileState.INDEX_CANCELLED ->
        "Compile index not built: sync was cancelled — showing fallback language services"
      AsfpCxxFileState.NINJA_NOT_GENERATED ->
        "Run a build to enable exact C/C++ flags for $product — showing fallback language services"
    }
  }
}
