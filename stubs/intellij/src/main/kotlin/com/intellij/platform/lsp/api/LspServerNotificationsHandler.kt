// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspServerNotificationsHandler: what a language
// server sends the IDE (the calls of lsp4j's LanguageClient that the IDE handles).
package com.intellij.platform.lsp.api

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams

interface LspServerNotificationsHandler {
  fun telemetryEvent(`object`: Any?)

  fun publishDiagnostics(diagnostics: PublishDiagnosticsParams)

  fun showMessage(messageParams: MessageParams)

  fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem>

  fun logMessage(message: MessageParams)
}
