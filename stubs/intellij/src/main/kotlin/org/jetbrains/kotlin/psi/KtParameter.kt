// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtParameter: a parameter of a function.
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiNamedElement

interface KtParameter : KtDeclaration, PsiNamedElement {
  val typeReference: KtTypeReference?
}
