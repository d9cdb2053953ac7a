// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiErrorElement: a part of a file that does not parse.
package com.intellij.psi

interface PsiErrorElement : PsiElement {
  val errorDescription: String
}
