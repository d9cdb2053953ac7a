// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiClassType: a Java type naming a class (or a type parameter).
package com.intellij.psi

abstract class PsiClassType : PsiType() {
  /** The class (or type parameter) the type names, or null when it is not found. */
  abstract fun resolve(): PsiClass?
}
