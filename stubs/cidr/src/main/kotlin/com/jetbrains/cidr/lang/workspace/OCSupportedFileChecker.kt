// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.OCSupportedFileChecker: whether the C/C++ support takes a file.
package com.jetbrains.cidr.lang.workspace

import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.LanguageUtils

object OCSupportedFileChecker {
  @JvmStatic
  fun isSupported(file: PsiFile): Boolean = file.virtualFile?.let { LanguageUtils.getInstance().isSupportedFile(it) } ?: false
}
