// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.customization.LspFormattingSupport: one part of how the IDE uses a
// language server (this host has no editor features; the part is kept for the descriptor).
package com.intellij.platform.lsp.api.customization

open class LspFormattingSupport {
  open fun shouldFormatThisFileExclusivelyByServer(file: com.intellij.openapi.vfs.VirtualFile, ideCanFormatThisFileItself: Boolean, serverExplicitlyWantsToFormatThisFile: Boolean): Boolean = serverExplicitlyWantsToFormatThisFile
}
