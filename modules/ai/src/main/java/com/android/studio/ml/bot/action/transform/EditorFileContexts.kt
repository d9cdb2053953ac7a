package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.FileContext
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiElement

/** The editor's file as context, its selection widened to the whole of [element] (with the caret at its start). */
fun Editor.fileContextWithExpandedSelection(element: PsiElement): FileContext {
  val file = requireNotNull(FileDocumentManager.getInstance().getFile(document)) { "The editor shows no file" }
  val range = element.textRange
  val language = MimeType.fromLanguage(element.language) ?: MimeType.TEXT
  return FileContext(file, language, listOf(FileContext.CaretInfo(range.startOffset, range)))
}
