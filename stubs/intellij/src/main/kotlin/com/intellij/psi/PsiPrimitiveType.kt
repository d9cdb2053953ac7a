// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiPrimitiveType: one of Java's primitive types (one instance
// each, in PsiType's constants).
package com.intellij.psi

class PsiPrimitiveType internal constructor(val name: String) : PsiType() {
  override val presentableText: String
    get() = name
}
