// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiArrayType: a Java array type.
package com.intellij.psi

open class PsiArrayType(val componentType: PsiType) : PsiType() {
  override val presentableText: String
    get() = componentType.presentableText + "[]"

  override fun equals(other: Any?) = other is PsiArrayType && other.componentType == componentType

  override fun hashCode() = componentType.hashCode() + 1
}
