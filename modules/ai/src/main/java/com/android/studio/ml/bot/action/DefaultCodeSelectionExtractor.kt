package com.android.studio.ml.bot.action

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement

/** The extractor for languages no other one serves: the selected text as it is, the innermost element at the selection. */
class DefaultCodeSelectionExtractor : CodeSelectionExtractor {
  override val languages: List<MimeType> = emptyList()

  override fun getApplicableCodeFrom(editor: Editor): String? = editor.selectionModel.selectedText?.takeIf { it.isNotBlank() }

  override fun extractSurroundingPsiElement(editor: Editor): PsiElement? {
    val project = editor.project ?: return null
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    return closestPsiElementInSelection(psiFile, editor.selectionModel)
  }
}
