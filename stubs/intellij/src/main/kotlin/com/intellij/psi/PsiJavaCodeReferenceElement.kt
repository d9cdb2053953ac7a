// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiJavaCodeReferenceElement: a (qualified) name in Java code.
package com.intellij.psi

interface PsiJavaCodeReferenceElement : PsiElement {
  val qualifiedName: String
}
