// Stand-in for the IntelliJ Platform's com.intellij.psi.JavaRecursiveElementWalkingVisitor: visits an element and
// then, unless an override stops, its descendants depth first.
package com.intellij.psi

abstract class JavaRecursiveElementWalkingVisitor : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) {
    element.children.forEach { it.accept(this) }
  }
}
