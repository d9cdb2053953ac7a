package com.android.altlang.clangd.lsp

import com.intellij.platform.lsp.api.Lsp4jClient
import com.intellij.platform.lsp.api.LspServerNotificationsHandler
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification

/**
 * Routes published diagnostics and clangd's `textDocument/clangd.fileStatus`
 * notification into [session], while forwarding all other handler hooks untouched
 * to [delegateHandler].
 */
class ClangdLsp4jClient(
  private val session: ClangdSession,
  delegateHandler: LspServerNotificationsHandler,
) : Lsp4jClient(object : LspServerNotificationsHandler by delegateHandler {
  /**
   * Only diagnostics are intercepted; every other handler hook keeps the delegate's behavior
   * through Kotlin interface delegation.
   */
  override fun publishDiagnostics(params: PublishDiagnosticsParams) {
    session.onPublishDiagnostics(params)
  }
}) {
  // This is a clangd extension outside the LSP spec, so lsp4j routes it here by this method name.
  @JsonNotification("textDocument/clangd.fileStatus")
  fun fileStatus(params: ClangdFileStatusParams) {
    session.onFileStatus(params.uri, params.state)
  }
}
