// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiImportStatement: a Java import of a class or package.
package com.intellij.psi

interface PsiImportStatement : PsiImportStatementBase {
  val qualifiedName: String?
}
