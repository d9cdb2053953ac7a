// Stand-in for the IntelliJ Platform's com.intellij.psi.FileViewProvider: a file's text and its virtual file, in a project.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

class FileViewProvider(val virtualFile: VirtualFile, private val owner: com.intellij.openapi.project.Project? = null) {
  /** The project the file is viewed in. */
  val project: com.intellij.openapi.project.Project
    get() = owner!!

  /** The file's text, from its document. */
  val contents: CharSequence
    get() = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(virtualFile)?.text ?: ""
}
