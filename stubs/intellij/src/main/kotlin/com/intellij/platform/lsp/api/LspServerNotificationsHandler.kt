// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspServerNotificationsHandler: what a language
// server sends the IDE (lsp4j's LanguageClient calls).
package com.intellij.platform.lsp.api

import org.eclipse.lsp4j.services.LanguageClient

interface LspServerNotificationsHandler : LanguageClient
