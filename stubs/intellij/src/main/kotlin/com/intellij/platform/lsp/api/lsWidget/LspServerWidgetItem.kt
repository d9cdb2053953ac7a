// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.lsWidget.LspServerWidgetItem: a server's entry
// in the status bar's language-services widget.
package com.intellij.platform.lsp.api.lsWidget

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer

open class LspServerWidgetItem(val lspServer: LspServer, val currentFile: VirtualFile?) {
  open fun getVersionPostfix(): String = ""

  val widgetActionText: String get() = lspServer.descriptor.presentableName + getVersionPostfix()
}
