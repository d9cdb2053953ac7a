// Stand-in for the IntelliJ Platform's org.jetbrains.uast.visitor.UastVisitor (here in org.jetbrains.uast): called for
// each element visited; a visit that returns true skips the element's children.
package org.jetbrains.uast

interface UastVisitor {
  fun visitFile(node: UFile): Boolean = false

  fun afterVisitFile(node: UFile) {}

  fun visitClass(node: UClass): Boolean = false

  fun afterVisitClass(node: UClass) {}

  fun visitMethod(node: UMethod): Boolean = false

  fun afterVisitMethod(node: UMethod) {}

  fun visitField(node: UField): Boolean = false

  fun afterVisitField(node: UField) {}
}
