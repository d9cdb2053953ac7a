package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.parse.FileRange
import com.intellij.psi.PsiElement

/** Formats inserted code of one language: reformats it and shortens its qualified references. */
abstract class CodeFormatter {
  abstract fun formatRange(fileRange: FileRange): FileRange

  abstract fun <T : PsiElement> formatElement(element: T): T

  /**
   * Commits the document of the element that [produce] adds or finds, then formats that element (and commits again).
   * Null when [produce] gives nothing.
   */
  fun <T : PsiElement> commitAndFormatElementIfNeeded(produce: () -> T?): T? {
    val element = produce() ?: return null
    element.containingFile?.let(CodeInsertionUtils::commitAndUnblockDocument)
    return formatElement(element).also { formatted -> formatted.containingFile?.let(CodeInsertionUtils::commitAndUnblockDocument) }
  }
}
