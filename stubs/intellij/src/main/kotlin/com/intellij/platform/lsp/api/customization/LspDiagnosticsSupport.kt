// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.customization.LspDiagnosticsSupport: whether the
// IDE pulls diagnostics from the server for a file (pushed ones are always taken).
package com.intellij.platform.lsp.api.customization

open class LspDiagnosticsSupport {
  open fun shouldAskServerForDiagnostics(file: com.intellij.openapi.vfs.VirtualFile): Boolean = true
}
