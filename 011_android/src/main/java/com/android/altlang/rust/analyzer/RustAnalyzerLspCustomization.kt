/*
 * Tells the IDE's LSP client which rust-analyzer features to use for a given file. The snapshot is
 * captured once at construction and every customizer below reads that same instance, so the
 * decisions follow whatever the snapshot reports when the IDE asks. Formatting is judged on a
 * VirtualFile, while semantic tokens, highlights and rename are judged on a PsiFile.
 */
package com.android.altlang.rust.analyzer

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspCustomization
import com.intellij.platform.lsp.api.customization.LspDiagnosticsCustomizer
import com.intellij.platform.lsp.api.customization.LspDiagnosticsSupport
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsCustomizer
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsSupport
import com.intellij.platform.lsp.api.customization.LspFormattingCustomizer
import com.intellij.platform.lsp.api.customization.LspFormattingSupport
import com.intellij.platform.lsp.api.customization.LspRenameCustomizer
import com.intellij.platform.lsp.api.customization.LspRenameSupport
import com.intellij.platform.lsp.api.customization.LspSemanticTokensCustomizer
import com.intellij.platform.lsp.api.customization.LspSemanticTokensSupport
import com.intellij.psi.PsiFile

/**
 * Limits server formatting, semantic tokens, document highlights and rename to files supported
 * by rust-analyzer, and never pulls diagnostics from the server.
 */
internal class RustAnalyzerLspCustomization(
  private val snapshot: RustAnalyzerSnapshot,
) : LspCustomization() {
  override val formattingCustomizer: LspFormattingCustomizer = object : LspFormattingSupport() {
    // Hands formatting to the server only when the IDE has no formatter of its own for the file
    // and the snapshot supports the file; serverExplicitlyWantsToFormatThisFile is ignored, so the
    // server's own wish never decides.
    override fun shouldFormatThisFileExclusivelyByServer(
      file: VirtualFile,
      ideCanFormatThisFileItself: Boolean,
      serverExplicitlyWantsToFormatThisFile: Boolean,
    ): Boolean = !ideCanFormatThisFileItself && isSupportedRustAnalyzerFile(file, snapshot)
  }

  /**
   * A single shared object is enough here because it holds no state and its answer does not depend
   * on the snapshot.
   */
  override val diagnosticsCustomizer: LspDiagnosticsCustomizer = PushOnlyDiagnosticsSupport

  /**
   * Semantic tokens, document highlights and rename all use the same PSI-based check, so they are
   * either all asked of the server for a file or none are.
   */
  override val semanticTokensCustomizer: LspSemanticTokensCustomizer =
    object : LspSemanticTokensSupport() {
      override fun shouldAskServerForSemanticTokens(psiFile: PsiFile): Boolean =
        isSupportedRustAnalyzerPsiFile(psiFile, snapshot)
    }

  override val documentHighlightsCustomizer: LspDocumentHighlightsCustomizer =
    object : LspDocumentHighlightsSupport() {
      override fun shouldAskServerForDocumentHighlights(psiFile: PsiFile): Boolean =
        isSupportedRustAnalyzerPsiFile(psiFile, snapshot)
    }

  override val renameCustomizer: LspRenameCustomizer = object : LspRenameSupport() {
    override fun shouldRunRename(psiFile: PsiFile): Boolean =
      isSupportedRustAnalyzerPsiFile(psiFile, snapshot)
  }

  private object PushOnlyDiagnosticsSupport : LspDiagnosticsSupport() {
    /**
     * Returning false for every file means the IDE never sends diagnostic pull requests, whatever
     * the snapshot says.
     */
    override fun shouldAskServerForDiagnostics(file: VirtualFile): Boolean = false
  }
}
