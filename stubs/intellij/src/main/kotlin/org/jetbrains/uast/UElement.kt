// Stand-in for the IntelliJ Platform's org.jetbrains.uast.UElement: a language-independent view of a source element.
package org.jetbrains.uast

import com.intellij.psi.PsiElement

interface UElement {
  val sourcePsi: PsiElement?

  /** Visits this element and, unless [visitor] says it is done with it, its children. */
  fun accept(visitor: UastVisitor)
}
