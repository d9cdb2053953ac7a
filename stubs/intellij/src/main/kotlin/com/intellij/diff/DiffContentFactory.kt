// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffContentFactory: makes the sides of a diff from a file or
// a text.
package com.intellij.diff

import com.intellij.diff.contents.DocumentContent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DiffContentFactory private constructor() {
  /** The file's current text (its open document's, if it has one). */
  fun create(project: Project?, file: VirtualFile): DocumentContent =
    DocumentContent(FileDocumentManager.getInstance().getDocument(file)?.text ?: String(file.contentsToByteArray()), file, file)

  /** A text. */
  fun create(project: Project?, text: String): DocumentContent = DocumentContent(text, null)

  /** A text shown as if it were [highlightFile]'s. */
  fun create(project: Project?, text: String, highlightFile: VirtualFile?): DocumentContent = DocumentContent(text, highlightFile)

  companion object {
    private val instance = DiffContentFactory()

    @JvmStatic fun getInstance(): DiffContentFactory = instance
  }
}
