// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiTypes: the primitive Java types.
package com.intellij.psi

object PsiTypes {
  @JvmStatic fun voidType(): PsiPrimitiveType = PsiType.VOID
}
