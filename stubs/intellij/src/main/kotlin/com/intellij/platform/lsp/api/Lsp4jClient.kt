// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.Lsp4jClient: the lsp4j client object a language
// server talks to; hands every call on to the handler. Subclasses add notifications with @JsonNotification methods.
package com.intellij.platform.lsp.api

open class Lsp4jClient(handler: LspServerNotificationsHandler) : LspServerNotificationsHandler by handler
