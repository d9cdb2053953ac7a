// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.lexer.KtTokens: Kotlin's token kinds (those read here).
package org.jetbrains.kotlin.lexer

import com.intellij.psi.tree.IElementType

object KtTokens {
  @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
  @JvmField val EXTERNAL_KEYWORD = KtModifierKeywordToken("external")
  @JvmField val INTERNAL_KEYWORD = KtModifierKeywordToken("internal")
  @JvmField val PRIVATE_KEYWORD = KtModifierKeywordToken("private")
}
