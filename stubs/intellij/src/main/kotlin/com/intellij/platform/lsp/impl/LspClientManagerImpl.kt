// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.impl.LspClientManagerImpl: [LspClientManager] over
// the project's [LspServerManager].
package com.intellij.platform.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.platform.lsp.api.LspClient
import com.intellij.platform.lsp.api.LspClientManager
import com.intellij.platform.lsp.api.LspIntegrationProvider
import com.intellij.platform.lsp.api.LspServerManager

class LspClientManagerImpl private constructor(private val project: Project) : LspClientManager {
  private val servers get() = LspServerManager.getInstance(project)

  override fun getClients(providerClass: Class<out LspIntegrationProvider>): List<LspClient> = servers.getServersForProviderClass(providerClass)

  override fun stopClients(providerClass: Class<out LspIntegrationProvider>) = servers.stopServers(providerClass)

  override fun stopAndRestartClientsIfNeeded(providerClass: Class<out LspIntegrationProvider>) {
    servers.stopServers(providerClass)
    servers.askProvidersAboutOpenFiles()
  }

  /** The project's roots changed: every provider is asked again about the open files. */
  fun onProjectRootsChanged() = servers.askProvidersAboutOpenFiles()

  companion object {
    // Each call builds a new manager here, unlike the platform, which returns the project's single
    // service instance.
    @JvmStatic fun getInstanceImpl(project: Project): LspClientManagerImpl = LspClientManagerImpl(project)
  }
}
