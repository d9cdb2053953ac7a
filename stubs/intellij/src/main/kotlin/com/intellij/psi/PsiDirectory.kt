// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiDirectory: a folder as PSI (made by PsiManager.findDirectory).
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

interface PsiDirectory : PsiElement {
  val virtualFile: VirtualFile

  val name: String
    get() = virtualFile.name

  val files: Array<PsiFile>
    get() = children.filterIsInstance<PsiFile>().toTypedArray()

  val subdirectories: Array<PsiDirectory>
    get() = children.filterIsInstance<PsiDirectory>().toTypedArray()

  /** The file named [name] in this folder. */
  fun findFile(name: String): PsiFile? = virtualFile.findChild(name)?.let { PsiManager.getInstance(project).findFile(it) }
}
