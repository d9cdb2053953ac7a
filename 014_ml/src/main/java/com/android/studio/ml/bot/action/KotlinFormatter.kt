/*
 * Reformats Kotlin code, either a document range or a single PSI element, with the platform code
 * style manager, then shortens qualified references in the reformatted text. Range formatting
 * follows the text with a range marker, so the returned range matches the shifted offsets after
 * reformatting. Both paths shorten through a retry wrapper that makes one more attempt after a
 * non-control-flow exception.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.parse.FileRange
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import kotlin.jvm.JvmName
import org.jetbrains.kotlin.idea.base.codeInsight.ShortenReferencesFacility
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile

object KotlinFormatter : CodeFormatter() {
  override fun formatRange(fileRange: FileRange): FileRange {
    val project = fileRange.file.project
    val documentManager = PsiDocumentManager.getInstance(project)
    // With no document for the file, the input range is returned unchanged and nothing is
    // formatted.
    val document = documentManager.getDocument(fileRange.file) ?: return fileRange
    // We need to shorten references inside the formatted code
    val documentTracker = document.createRangeMarker(fileRange.range) ?: return fileRange
    try {
      CodeStyleManager.getInstance(project)
        .reformatRange(fileRange.file, fileRange.range.startOffset, fileRange.range.endOffset)
      // If reformatting deleted the tracked text, the marker is invalid and shortening is skipped.
      if (documentTracker.isValid) {
        shortenReferencesWithRetry {
          this.shorten(fileRange.file as KtFile, documentTracker.textRange)
        }
      }
      // The marker's current range covers the reformatted text even when its length changed, and
      // an invalid marker yields an empty range.
      val newRange = if (documentTracker.isValid) documentTracker.textRange else TextRange.EMPTY_RANGE
      return FileRange(fileRange.file, newRange)
    } finally {
      // Disposing the marker in finally stops it from tracking later edits, even if formatting or
      // shortening throws.
      documentTracker.dispose()
    }
  }

  @RequiresWriteLock
  override fun <T : PsiElement> formatElement(element: T): T {
    return element.formatElement<PsiElement>() as T
  }

  @RequiresWriteLock @JvmName("formatElementOfType")
  inline fun <reified T : PsiElement> T.formatElement(): T {
    // If the reformat result is not of type T, the original element is used instead.
    val reformatted = CodeStyleManager.getInstance(this.project).reformat(this) as? T ?: this
    // Only Kotlin elements are shortened, and a null or non-T shortening result falls back to the
    // reformatted element.
    return (reformatted as? KtElement)?.let { shortenReferencesWithRetry { this.shorten(it) as? T } } ?: reformatted
  }

  // Runs the shortening, and runs it once more if the first attempt throws.
  inline fun <T> shortenReferencesWithRetry(shorteningToInvoke: ShortenReferencesFacility.() -> T): T {
    val shortener = ShortenReferencesFacility.getInstance()
    return try {
      shorteningToInvoke(shortener)
    } catch (e: Exception) {
      // Control-flow exceptions such as cancellation are rethrown without logging or a retry, and
      // a second failure propagates to the caller.
      if (e is ControlFlowException) throw e
      Logger.getInstance(KotlinFormatter::class.java).warn("Error while running reference shortening, retrying", e)
      shorteningToInvoke(shortener)
    }
  }
}
