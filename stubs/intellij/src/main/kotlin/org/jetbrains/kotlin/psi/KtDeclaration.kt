// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtDeclaration: a Kotlin declaration.
package org.jetbrains.kotlin.psi

interface KtDeclaration : KtExpression, KtAnnotated {
  val modifierList: KtModifierList?

  fun hasModifier(modifier: org.jetbrains.kotlin.lexer.KtModifierKeywordToken): Boolean = modifierList?.hasModifier(modifier) == true

  /** Adds [modifier] (this host's Kotlin PSI is not edited in place, so it refuses). */
  fun addModifier(modifier: org.jetbrains.kotlin.lexer.KtModifierKeywordToken): Unit = throw UnsupportedOperationException("Cannot modify $this")

  /** Removes [modifier] (this host's Kotlin PSI is not edited in place, so it refuses). */
  fun removeModifier(modifier: org.jetbrains.kotlin.lexer.KtModifierKeywordToken): Unit = throw UnsupportedOperationException("Cannot modify $this")

  /** The declaration's KDoc, its first child when it has one. */
  val docComment: org.jetbrains.kotlin.kdoc.psi.api.KDoc?
    get() = firstChild as? org.jetbrains.kotlin.kdoc.psi.api.KDoc
}
