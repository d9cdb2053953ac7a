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
  override val language: com.intellij.lang.Language
    get() = com.intellij.lang.Language.ANY

  /** The file this one is a copy of (itself when it is no copy). */
  val originalFile: PsiFile
    get() = this

  /** Its language's file type, or plain text. */
  val fileType: com.intellij.openapi.fileTypes.FileType
    get() = language.associatedFileType ?: com.intellij.openapi.fileTypes.FileTypes.PLAIN_TEXT

  /** The file's document (read from its virtual file). */
  val fileDocument: com.intellij.openapi.editor.Document
    get() = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(virtualFile!!)!!

  /** The file's view of its text and virtual file. */
  val viewProvider: FileViewProvider
    get() = FileViewProvider(virtualFile!!, project)

  /** The folder that holds the file. */
  val containingDirectory: PsiDirectory?
    get() = virtualFile?.parent?.let { PsiManager.getInstance(project).findDirectory(it) }

  /** The leaf element at [offset] (this host's plain-text files have no elements below the file). */
  fun findElementAt(offset: Int): PsiElement? = if (offset in 0 until text.length) this else null

  /** The reference at [offset] (plain-text files hold none). */
  fun findReferenceAt(offset: Int): PsiReference? = null

  companion object {
    @JvmField val EMPTY_ARRAY: Array<PsiFile> = emptyArray()
  }
}
