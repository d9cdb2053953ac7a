// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiManager: a file's PSI (this host's files are plain text,
// read through their document).
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiManager private constructor(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid) return null
    val owner = project
    return object : PsiFile {
      override val name = file.name
      override val virtualFile = file
      override val project = owner
      override val parent: PsiElement? = null
      override val children = emptyArray<PsiElement>()
      override val text: String
        get() = FileDocumentManager.getInstance().getDocument(file)?.text ?: ""
      override val textOffset = 0
      override val containingFile: PsiFile
        get() = this
    }
  }

  /** Drops the cached PSI; this host builds each file's PSI when asked, so nothing is cached. */
  fun dropPsiCaches() {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = PsiManager(project)
  }
}
