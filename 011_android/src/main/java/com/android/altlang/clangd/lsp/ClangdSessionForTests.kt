package com.android.altlang.clangd.lsp

import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.jetbrains.annotations.TestOnly

/**
 * Test-only handle on a [ClangdSession]: captures what the session would have sent
 * (via [RecordingSink]) and lets a test drive the session's inbound hooks without
 * needing a live `clangd` process.
 */
@TestOnly
class ClangdSessionForTests(
  private val session: ClangdSession,
  private val sink: RecordingSink,
) {
  /** Records [sendCompilationDatabaseChanges] calls; diagnostics forwarding is a no-op. */
  class RecordingSink : ClangdSessionSink {
    /**
     * Copy-on-write lets a test iterate recorded batches while another thread appends new ones.
     */
    val sent = CopyOnWriteArrayList<Map<String, ClangdCompileCommandEntry>>()
    override fun sendCompilationDatabaseChanges(changes: Map<String, ClangdCompileCommandEntry>) {
      sent.add(changes)
    }

    override fun forwardDiagnostics(params: org.eclipse.lsp4j.PublishDiagnosticsParams) = Unit
  }

  /** All sent batches merged in order, later batches overriding earlier entries. */
  val sentCommands: Map<String, ClangdCompileCommandEntry>
    get() = sink.sent.fold(LinkedHashMap<String, ClangdCompileCommandEntry>()) { acc, batch ->
      acc.apply { putAll(batch) }
    }

  /**
   * Counts batches that contain the path, not entries: a path sent in three batches gives 3.
   */
  fun sendCount(path: String): Int = sink.sent.count { path in it }

  /**
   * An empty list is what LSP uses to clear a file's diagnostics.
   */
  fun publishDiagnostics(uri: String) {
    publishDiagnostics(uri, emptyList())
  }

  fun publishDiagnostics(uri: String, diagnostics: List<Diagnostic>) {
    session.onPublishDiagnostics(PublishDiagnosticsParams(uri, diagnostics))
  }

  fun fileStatus(uri: String, state: String) {
    session.onFileStatus(uri, state)
  }
}
