// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.editorActions.SimpleTokenSetQuoteHandler (extension
// `quoteHandler`): the token types of a language's quoted literals.
package com.intellij.codeInsight.editorActions

import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

open class SimpleTokenSetQuoteHandler(vararg literalTokens: IElementType) {
  protected val myLiteralTokenSet: TokenSet = TokenSet.create(*literalTokens)

  /** Whether [type] is a quoted literal's token. */
  fun isLiteral(type: IElementType?): Boolean = myLiteralTokenSet.contains(type)
}
