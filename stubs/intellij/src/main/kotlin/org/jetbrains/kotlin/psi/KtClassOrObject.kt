// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtClassOrObject: a class, interface or object.
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiNamedElement

interface KtClassOrObject : KtNamedDeclaration, PsiNamedElement {
  /** The declarations in the class body. */
  val declarations: List<KtDeclaration>

  /** The body in braces, if written. */
  val body: KtClassBody?
    get() = null
}
