// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.customization.LspSemanticTokensSupport: which
// files get the server's semantic tokens and the colour of each token type.
package com.intellij.platform.lsp.api.customization

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.PsiFile

typealias LspSemanticTokensCustomizer = LspSemanticTokensSupport

open class LspSemanticTokensSupport {
  open fun shouldAskServerForSemanticTokens(psiFile: PsiFile): Boolean = true

  open fun getTextAttributesKey(tokenType: String, modifiers: List<String>): TextAttributesKey? = null
}
