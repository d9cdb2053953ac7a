package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.bot.action.CodeSelectionUtils
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.concurrency.annotations.RequiresEdt

/**
 * Build a file context from this editor.
 *
 * @throws IllegalArgumentException if there is no project or PSI file for the editor, or if no MimeType can
 *   be produced for its language.
 */
@RequiresEdt
internal fun EditorEx.fileContext(): FileContext {
  val project = requireNotNull(this.project)
  val doc = document
  val file = requireNotNull(PsiDocumentManager.getInstance(project).getPsiFile(doc))
  val language = requireNotNull(MimeType.fromLanguage(file.language)) { "No MimeType for language: ${file.language}!" }
  val caret = caretModel
  // Only the primary caret is recorded, so a multi-caret editor still yields a single CaretInfo.
  val caretInfo = FileContext.CaretInfo(caret.offset, CodeSelectionUtils.getSelectionRange(this))
  return FileContext(file.virtualFile!!, language, listOf(caretInfo))
}
