// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.lexer.KtModifierKeywordToken: a modifier keyword token.
package org.jetbrains.kotlin.lexer

import com.intellij.psi.tree.IElementType

class KtModifierKeywordToken(val value: String) : IElementType(value)
