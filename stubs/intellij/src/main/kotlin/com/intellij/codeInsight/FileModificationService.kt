// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.FileModificationService: whether an element's file may
// be written (here: the file on disk is writable).
package com.intellij.codeInsight

import com.intellij.psi.PsiElement

class FileModificationService private constructor() {
  fun preparePsiElementForWrite(element: PsiElement?): Boolean = element?.containingFile?.virtualFile?.isWritable ?: false

  companion object {
    private val instance = FileModificationService()

    @JvmStatic fun getInstance(): FileModificationService = instance
  }
}
