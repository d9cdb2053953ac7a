// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspIntegrationProvider (extension point
// com.intellij.platform.lsp.integrationProvider), the newer form of [LspServerSupportProvider]: told of each file
// opened in the editor, it starts a language server client for it through the starter.
package com.intellij.platform.lsp.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem
import com.intellij.platform.lsp.api.lsWidget.LspClientWidgetItem

interface LspIntegrationProvider {
  fun fileOpened(project: Project, file: VirtualFile, clientStarter: LspClientStarter)

  fun createWidgetItems(project: Project, currentFile: VirtualFile?): List<LanguageServiceWidgetItem> = emptyList()

  fun createWidgetItem(lspClient: LspClient, currentFile: VirtualFile?): LspClientWidgetItem? = null

  interface LspClientStarter {
    fun ensureClientStarted(descriptor: LspClientDescriptor)
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<LspIntegrationProvider> = ExtensionPointName.create("com.intellij.platform.lsp.integrationProvider")
  }
}
