// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspClientManager: the running clients of a
// project's [LspIntegrationProvider]s (kept by [LspServerManager], which starts them).
package com.intellij.platform.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.platform.lsp.impl.LspClientManagerImpl

interface LspClientManager {
  fun getClients(providerClass: Class<out LspIntegrationProvider>): List<LspClient>

  fun stopClients(providerClass: Class<out LspIntegrationProvider>)

  /** Stops the provider's clients, then asks it again about each open file. */
  fun stopAndRestartClientsIfNeeded(providerClass: Class<out LspIntegrationProvider>)

  companion object {
    @JvmStatic fun getInstance(project: Project): LspClientManager = LspClientManagerImpl.getInstanceImpl(project)
  }
}
