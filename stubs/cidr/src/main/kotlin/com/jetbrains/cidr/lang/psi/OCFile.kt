// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCFile: a C/C++ source or header file.
package com.jetbrains.cidr.lang.psi

import com.intellij.psi.PsiFile

interface OCFile : PsiFile {
  /** Whether the file is compiled as C++. */
  val isCpp: Boolean
    get() = com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator.calculateLanguageKindFast(this).isCpp
}
