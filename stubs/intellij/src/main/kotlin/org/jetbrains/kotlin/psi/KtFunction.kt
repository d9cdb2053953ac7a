// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtFunction: a function or constructor.
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement

interface KtFunction : KtNamedDeclaration, PsiNamedElement, PsiNameIdentifierOwner {
  val valueParameters: List<KtParameter>

  /** The extension receiver's type, or null. */
  val receiverTypeReference: KtTypeReference?

  /** The declared return type, or null when none is written. */
  val typeReference: KtTypeReference?

  /** The parameters' brackets, the `=` and the body (this host's Kotlin parser reads no function bodies). */
  val valueParameterList: KtElement? get() = throw UnsupportedOperationException("No parameter list in $this")
  val equalsToken: PsiElement? get() = throw UnsupportedOperationException("No body in $this")
  val bodyExpression: KtExpression? get() = throw UnsupportedOperationException("No body in $this")

  /** The body in braces, if written. */
  val bodyBlockExpression: KtBlockExpression? get() = null

  /** Renames the function (this host's Kotlin PSI is not edited in place, so it refuses). */
  fun setName(name: String): PsiElement = throw UnsupportedOperationException("Cannot modify $this")
}
