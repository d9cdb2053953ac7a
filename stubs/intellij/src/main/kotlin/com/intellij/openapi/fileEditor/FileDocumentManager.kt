// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileDocumentManager: the document of a file
// (an in-memory file's content, or a local file's text), one per file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.nio.file.Files
import java.util.WeakHashMap

class FileDocumentManager private constructor() {
  private val documents = WeakHashMap<VirtualFile, Document>()

  @Synchronized
  fun getDocument(file: VirtualFile): Document? = documents.getOrPut(file) {
    when {
      file is LightVirtualFile -> TextDocument(file.content.toString(), file.isWritable)
      file.isDirectory -> return null
      else -> TextDocument(Files.readString(file.toNioPath()), true)
    }
  }

  /** The file whose document [document] is, if it is one of them. */
  @Synchronized
  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  private class TextDocument(override var text: String, override val isWritable: Boolean) : Document {
    override fun setText(text: CharSequence) {
      check(isWritable) { "Document is read-only" }
      this.text = text.toString()
    }
  }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}
