// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspClient: the newer name of a running language
// server's client ([LspServer]).
package com.intellij.platform.lsp.api

typealias LspClient = LspServer
