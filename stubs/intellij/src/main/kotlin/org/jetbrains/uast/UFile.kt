// Stand-in for the IntelliJ Platform's org.jetbrains.uast.UFile: a source file with its package and classes. A Kotlin
// file's top-level functions and properties stand in a class named after the file (`MainKt` for Main.kt), as on the JVM.
package org.jetbrains.uast

import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile

class UFile(override val sourcePsi: KtFile) : UElement {
  val packageName: String
    get() = sourcePsi.packageFqName.asString()

  val classes: List<UClass>
    get() {
      val declared = sourcePsi.declarations.filterIsInstance<KtClassOrObject>().map { UClass(it) }
      val facadeMembers = sourcePsi.declarations.filter { it !is KtClassOrObject }
      if (facadeMembers.isEmpty()) return declared
      val facadeName = sourcePsi.name.substringBeforeLast('.').replaceFirstChar { it.uppercase() } + "Kt"
      return listOf(UClass(null, facadeName, facadeMembers)) + declared
    }

  override fun accept(visitor: UastVisitor) {
    if (!visitor.visitFile(this)) classes.forEach { it.accept(visitor) }
    visitor.afterVisitFile(this)
  }
}
