// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiElementVisitor: visits elements of a syntax tree.
package com.intellij.psi

abstract class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}
