// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspServer: one running language server.
package com.intellij.platform.lsp.api

import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.services.LanguageServer

interface LspServer {
  val descriptor: LspServerDescriptor

  val state: LspServerState

  val initializeResult: InitializeResult?

  /** Runs [send] with the server's lsp4j proxy while the server runs. */
  fun sendNotification(send: (LanguageServer) -> Unit)
}
