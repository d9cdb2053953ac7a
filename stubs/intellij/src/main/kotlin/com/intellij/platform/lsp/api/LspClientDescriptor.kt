// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspClientDescriptor: the newer name of how one
// language server is started ([LspServerDescriptor]).
package com.intellij.platform.lsp.api

typealias LspClientDescriptor = LspServerDescriptor
