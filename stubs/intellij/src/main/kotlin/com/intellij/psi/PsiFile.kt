// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiFile: the syntax tree of one file.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

interface PsiFile : PsiElement {
  val name: String

  val virtualFile: VirtualFile?

  /** Changes whenever the file's text changes (here: its document's text). */
  val modificationStamp: Long
    get() = text.hashCode().toLong()

  /** The file's language (an implementation that parses a language names it; otherwise any). */
  val language: com.intellij.lang.Language
    get() = com.intellij.lang.Language.ANY
}
