/*
 * Reformats Java code with the project's code style, then shortens qualified class references,
 * either for a text range of a file or for a single PSI element. formatRange follows the range
 * through both edits with a RangeMarker, so the FileRange it returns has offsets that match the
 * changed text. If the file has no document, or the marker becomes invalid, the input range is
 * returned unchanged.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.parse.FileRange
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.JavaCodeStyleManager

object JavaFormatter : CodeFormatter() {

  override fun formatRange(fileRange: FileRange): FileRange {
    val project = fileRange.file.project
    val doc = PsiDocumentManager.getInstance(project).getDocument(fileRange.file) ?: return fileRange
    // The marker is created before reformatting so it moves with the edits; for example, 10..50
    // becomes 10..46 if four spaces inside it are removed.
    val rangeMarker = doc.createRangeMarker(fileRange.range)
    CodeStyleManager.getInstance(project)
      .reformatRange(fileRange.file, fileRange.range.startOffset, fileRange.range.endOffset)

    if (rangeMarker.isValid)
      // Shortening uses the range after reformatting, not the stale input offsets.
      shortenJavaReferencesInRange(fileRange.file, rangeMarker.textRange, project)

    // The marker is read again after shortening, which can also change the text length.
    return if (rangeMarker.isValid) {
      FileRange(fileRange.file, rangeMarker.textRange)
    } else {
      fileRange
    }
  }

  override fun <T : PsiElement> formatElement(element: T): T {
    val project = element.project
    val formatted = CodeStyleManager.getInstance(project).reformat(element)
    // The reformatted result is used instead of the input element because reformat returns the
    // element to use afterwards; the cast assumes it keeps type T.
    return JavaCodeStyleManager.getInstance(project).shortenClassReferences(formatted) as T
  }

  private fun shortenJavaReferencesInRange(file: PsiFile, range: TextRange, project: Project) {
    // Shortens class references element by element within the range.
    val styleManager = JavaCodeStyleManager.getInstance(project)
    CodeInsertionUtils.elementsInRange(file, range).forEach { element ->
      styleManager.shortenClassReferences(element)
    }
  }
}
