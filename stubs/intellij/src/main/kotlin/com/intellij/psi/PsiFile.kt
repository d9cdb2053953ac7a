// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiFile: the syntax tree of one file.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

interface PsiFile : PsiElement {
  val name: String

  val virtualFile: VirtualFile?
}
