package com.android.altlang.clangd.lsp

import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.PublishDiagnosticsParams

/**
 * Drops clangd `-Wunknown-pragmas` diagnostics reporting that a `pragma diagnostic pop` could not
 * pop, treating them as preamble artifacts.
 */
internal object PreambleArtifactDiagnostics {
  private const val UNKNOWN_PRAGMAS_CODE = "-Wunknown-pragmas"
  private const val CANNOT_POP_MESSAGE = "pragma diagnostic pop could not pop"

  fun strip(params: PublishDiagnosticsParams): PublishDiagnosticsParams {
    // A null diagnostics list is treated as empty.
    val diagnostics = params.diagnostics ?: emptyList()
    // Returns the same params instance when nothing matches.
    if (diagnostics.none { it.isArtifact() }) return params
    return PublishDiagnosticsParams(
      params.uri,
      diagnostics.filterNot { it.isArtifact() },
      params.version,
    )
  }

  private fun Diagnostic.isArtifact(): Boolean {
    val diagnosticCode = code ?: return false
    // Integer codes, the right side of the Either, never match.
    if (!diagnosticCode.isLeft || diagnosticCode.left != UNKNOWN_PRAGMAS_CODE) return false
    return messageText.startsWith(CANNOT_POP_MESSAGE, ignoreCase = true)
  }
}
