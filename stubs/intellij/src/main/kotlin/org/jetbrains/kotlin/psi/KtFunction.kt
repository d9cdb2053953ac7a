// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtFunction: a function or constructor.
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement

interface KtFunction : KtNamedDeclaration, PsiNamedElement, PsiNameIdentifierOwner {
  val valueParameters: List<KtParameter>

  /** The extension receiver's type, or null. */
  val receiverTypeReference: KtTypeReference?

  /** The declared return type, or null when none is written. */
  val typeReference: KtTypeReference?
}
