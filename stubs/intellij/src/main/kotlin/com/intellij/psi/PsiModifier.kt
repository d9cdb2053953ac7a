// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiModifier: the names of Java modifiers (those read here).
package com.intellij.psi

object PsiModifier {
  const val ABSTRACT = "abstract"
}
