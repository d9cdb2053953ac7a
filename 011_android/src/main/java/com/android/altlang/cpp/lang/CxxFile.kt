/*
 * Root PSI element of a C/C++ file, binding its view provider to CxxLanguage and reporting
 * CxxFileType.
 */
package com.android.altlang.cpp.lang

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider

/**
 * PsiFile for C/C++ files.
 */
class CxxFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, CxxLanguage) {

  override val fileType: FileType get() = CxxFileType

  override fun toString(): String = "C/C++ file"
}
