// Stand-in for the IntelliJ Platform's com.intellij.diff.contents.DocumentContent: one side of a diff, a text (and the
// file it belongs to, when it has one).
package com.intellij.diff.contents

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

class DocumentContent(val text: String, val highlightFile: VirtualFile?, file: VirtualFile? = null) {
  /** The document shown: [file]'s own one, or for a text one of an in-memory file named as [highlightFile]. */
  val document: Document by lazy {
    FileDocumentManager.getInstance().getDocument(file ?: LightVirtualFile(highlightFile?.name ?: "diff", text))!!
  }
}
