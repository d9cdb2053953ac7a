package com.android.altlang.clangd.lsp

import org.eclipse.lsp4j.PublishDiagnosticsParams

/**
 * Receives what a [ClangdSession] sends out: compilation database changes and
 * diagnostics to forward.
 */
interface ClangdSessionSink {
  /** Pushes the given `path -> entry` compilation database changes. */
  fun sendCompilationDatabaseChanges(changes: Map<String, ClangdCompileCommandEntry>)

  /**
   * Receives diagnostics the session passes on; the recording test sink discards them.
   */
  fun forwardDiagnostics(params: PublishDiagnosticsParams)
}
