// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspServerListener: told when a server has
// answered `initialize` and when it stopped.
package com.intellij.platform.lsp.api

import org.eclipse.lsp4j.InitializeResult

interface LspServerListener {
  fun serverInitialized(params: InitializeResult) {}

  fun serverStopped(shutdownNormally: Boolean) {}
}
