// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.Lsp4jClient: the lsp4j client object a language
// server talks to; hands every call on to the handler. Subclasses add notifications with @JsonNotification methods.
package com.intellij.platform.lsp.api

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.services.LanguageClient

open class Lsp4jClient(private val handler: LspServerNotificationsHandler) : LanguageClient {
  override fun telemetryEvent(`object`: Any?) = handler.telemetryEvent(`object`)

  override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = handler.publishDiagnostics(diagnostics)

  override fun showMessage(messageParams: MessageParams) = handler.showMessage(messageParams)

  override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
    handler.showMessageRequest(requestParams)

  override fun logMessage(message: MessageParams) = handler.logMessage(message)
}
