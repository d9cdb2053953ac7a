package com.android.altlang.clangd.lsp

import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.PublishDiagnosticsParams

/**
 * Picks out clangd diagnostics about missing inputs:
 *
 * - `pp_file_not_found`; and
 * - `pp_hash_error` whose message starts with "In included file:".
 *
 * These are republished as warnings.
 */
object MissingInputDiagnostics {
  private const val FILE_NOT_FOUND_CODE = "pp_file_not_found"
  private const val HASH_ERROR_CODE = "pp_hash_error"
  private const val IN_INCLUDED_FILE_PREFIX = "In included file:"

  /**
   * Returns params holding only the missing-input diagnostics of [params], demoted to warnings, or
   * `null` when there is no such diagnostic.
   */
  fun reduce(params: PublishDiagnosticsParams): PublishDiagnosticsParams? {
    // A null diagnostics list counts as empty.
    val diagnostics = params.diagnostics.orEmpty()
    val missingInputs = diagnostics.filter(::isMissingInput)
    if (missingInputs.isEmpty()) {
      // Null tells the caller there is nothing to republish.
      return null
    }
    return PublishDiagnosticsParams(
        params.uri,
        missingInputs.map(::asWarning),
        params.version,
    )
  }

  fun isMissingInput(diagnostic: Diagnostic): Boolean =
      when (codeOf(diagnostic)) {
        FILE_NOT_FOUND_CODE -> true
        // The prefix match ignores case.
        HASH_ERROR_CODE ->
            diagnostic.messageText.startsWith(IN_INCLUDED_FILE_PREFIX, ignoreCase = true)
        else -> false
      }

  private fun codeOf(diagnostic: Diagnostic): String? {
    val code = diagnostic.code ?: return null
    return when {
      // Numeric codes become decimal strings, so they never match the string constants above.
      code.isLeft -> code.left
      else -> code.right?.toString()
    }
  }

  /** The same diagnostic with its severity set to warning. */
  private fun asWarning(diagnostic: Diagnostic): Diagnostic =
      Diagnostic(
              diagnostic.range,
              "",
              DiagnosticSeverity.Warning,
              diagnostic.source,
              codeOf(diagnostic),
          )
          .apply {
            message = diagnostic.message
            // Only range, source, code, message and related information are carried over.
            relatedInformation = diagnostic.relatedInformation
          }
}
