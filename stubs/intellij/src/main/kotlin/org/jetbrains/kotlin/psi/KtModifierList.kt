// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtModifierList: the modifiers of a declaration.
package org.jetbrains.kotlin.psi

import org.jetbrains.kotlin.lexer.KtModifierKeywordToken

interface KtModifierList : KtElement {
  fun hasModifier(modifier: KtModifierKeywordToken): Boolean
}
