// Stand-in for the IntelliJ Platform's org.jetbrains.uast.UMethod: a function with its parameters and return type.
package org.jetbrains.uast

import org.jetbrains.kotlin.psi.KtNamedFunction

class UMethod(override val sourcePsi: KtNamedFunction) : UElement {
  val name: String
    get() = sourcePsi.name.orEmpty()

  /** Each parameter as written: `name: Type`. */
  val parameters: List<String>
    get() = sourcePsi.valueParameters.map { "${it.name}: ${it.typeReference?.text ?: "Any"}" }

  /** The return type as written, or null when none is written. */
  val returnTypeText: String?
    get() = sourcePsi.typeReference?.text

  override fun accept(visitor: UastVisitor) {
    visitor.visitMethod(this)
    visitor.afterVisitMethod(this)
  }
}
