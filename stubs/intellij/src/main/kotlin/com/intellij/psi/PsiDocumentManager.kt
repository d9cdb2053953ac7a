// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiDocumentManager: this host builds no syntax trees from
// documents, so a document is always committed.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class PsiDocumentManager(val project: Project) {
  fun commitDocument(document: Document) {}

  /** The document of [file]'s text. */
  fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(it) }

  fun getCachedDocument(file: PsiFile): Document? = getDocument(file)

  fun commitAllDocuments() {}

  /** Commits every document, showing progress; true unless the user cancels (documents are always in step here). */
  fun commitAllDocumentsUnderProgress(): Boolean = true

  /** The PSI of the file [document] belongs to. */
  fun getPsiFile(document: Document): PsiFile? =
    com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiDocumentManager = project.service()
  }
}
