// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiPackage: a Java package.
package com.intellij.psi

interface PsiPackage {
  val qualifiedName: String
}
