// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiImportStatementBase: a Java import line.
package com.intellij.psi

interface PsiImportStatementBase : PsiElement {
  /** The imported name (`a.b.C`, `a.b.*`, or for a static import `a.b.C.m`). */
  val importReference: PsiJavaCodeReferenceElement?
}
