// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.customization.LspRenameSupport: one part of how the IDE uses a
// language server (this host has no editor features; the part is kept for the descriptor).
package com.intellij.platform.lsp.api.customization

open class LspRenameSupport {
  open fun shouldRunRename(psiFile: com.intellij.psi.PsiFile): Boolean = true
}
