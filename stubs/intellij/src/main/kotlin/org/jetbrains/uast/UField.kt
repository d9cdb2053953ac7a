// Stand-in for the IntelliJ Platform's org.jetbrains.uast.UField: a property or field.
package org.jetbrains.uast

import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtProperty

class UField(override val sourcePsi: KtProperty) : UElement {
  val name: String
    get() = (sourcePsi as? KtNamedDeclaration)?.name.orEmpty()

  override fun accept(visitor: UastVisitor) {
    visitor.visitField(this)
    visitor.afterVisitField(this)
  }
}
