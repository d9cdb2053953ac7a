// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiImportList: the import lines of a Java file.
package com.intellij.psi

interface PsiImportList : PsiElement {
  val allImportStatements: Array<PsiImportStatementBase>
}
