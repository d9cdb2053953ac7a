// Stand-in for the IntelliJ Platform's org.jetbrains.uast.UClass: a class (or object, or a Kotlin file's facade class)
// with its fields, methods and inner classes.
package org.jetbrains.uast

import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty

class UClass(
  override val sourcePsi: KtClassOrObject?,
  val name: String? = sourcePsi?.name,
  private val members: List<KtDeclaration> = sourcePsi?.declarations.orEmpty(),
) : UElement {
  val fields: List<UField>
    get() = members.filterIsInstance<KtProperty>().map { UField(it) }

  val methods: List<UMethod>
    get() = members.filterIsInstance<KtNamedFunction>().map { UMethod(it) }

  val innerClasses: List<UClass>
    get() = members.filterIsInstance<KtClassOrObject>().map { UClass(it) }

  override fun accept(visitor: UastVisitor) {
    if (!visitor.visitClass(this)) {
      fields.forEach { it.accept(visitor) }
      methods.forEach { it.accept(visitor) }
      innerClasses.forEach { it.accept(visitor) }
    }
    visitor.afterVisitClass(this)
  }
}
