// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiTypeParameter: a type parameter of a Java class or method.
package com.intellij.psi

interface PsiTypeParameter : PsiClass {
  /** The types the parameter extends, in order (`T extends A & B`). */
  val bounds: Array<PsiClassType>
}
