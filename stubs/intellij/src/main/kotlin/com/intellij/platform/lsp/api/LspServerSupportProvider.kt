// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspServerSupportProvider (extension point
// com.intellij.platform.lsp.serverSupportProvider): told of each file opened in the editor, it starts a language
// server for it through the starter.
package com.intellij.platform.lsp.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.lsWidget.LspServerWidgetItem

interface LspServerSupportProvider {
  fun fileOpened(project: Project, file: VirtualFile, serverStarter: LspServerStarter)

  fun createLspServerWidgetItem(lspServer: LspServer, currentFile: VirtualFile?): LspServerWidgetItem? = null

  interface LspServerStarter {
    fun ensureServerStarted(descriptor: LspServerDescriptor)
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<LspServerSupportProvider> = ExtensionPointName.create("com.intellij.platform.lsp.serverSupportProvider")
  }
}
