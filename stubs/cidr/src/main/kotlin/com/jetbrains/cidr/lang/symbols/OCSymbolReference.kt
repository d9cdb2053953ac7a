// Stand-in for CIDR's com.jetbrains.cidr.lang.symbols.OCSymbolReference: a name to resolve from a place in a file.
package com.jetbrains.cidr.lang.symbols

import com.intellij.psi.PsiElement

class OCSymbolReference private constructor(val name: String, val context: PsiElement) {
  companion object {
    /** [name] as it is seen from [context]: declared in its file or the headers that file includes. */
    @JvmStatic
    fun getLocalReference(name: String, context: PsiElement) = OCSymbolReference(name, context)
  }
}
