// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator: the language a file is compiled as,
// here told by its extension (.c is C, the other C/C++ extensions C++).
package com.jetbrains.cidr.lang.workspace

import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind

object OCLanguageKindCalculator {
  @JvmStatic
  fun calculateLanguageKindFast(file: PsiFile): OCLanguageKind =
    if (file.name.substringAfterLast('.', "").lowercase() in setOf("c", "h")) CLanguageKind.C else CLanguageKind.CPP
}
