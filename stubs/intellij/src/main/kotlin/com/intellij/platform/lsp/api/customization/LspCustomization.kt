// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.customization.LspCustomization: the parts of how
// the IDE uses a language server.
package com.intellij.platform.lsp.api.customization

open class LspCustomization {
  open val semanticTokensCustomizer: LspSemanticTokensCustomizer = LspSemanticTokensSupport()
  open val formattingCustomizer: LspFormattingSupport = LspFormattingSupport()
  open val onTypeFormattingCustomizer: LspOnTypeFormattingSupport = LspOnTypeFormattingSupport()
  open val renameCustomizer: LspRenameSupport = LspRenameSupport()
  open val documentHighlightsCustomizer: LspDocumentHighlightsSupport = LspDocumentHighlightsSupport()
  open val diagnosticsCustomizer: LspDiagnosticsCustomizer = LspDiagnosticsSupport()
}
