/*
 * Declares an application service that records when an inline completion is shown, hidden (with
 * whether it was accepted) and accepted. It also provides an editor helper that holds back work
 * until the caret leaves the accepted text. getInstance fails loudly instead of returning null.
 */
package com.android.studio.ml.completion.metrics

import com.android.studio.ml.completion.SmlInlineCompletionProvider
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import kotlinx.datetime.Instant

interface SmlInlineCompletionMetricsService {
  fun recordCompletionShown(element: SmlInlineCompletionProvider.SmlInlineCompletionElement, shownTime: Instant)

  fun recordCompletionHidden(hiddenTime: Instant, wasAccepted: Boolean)

  fun recordCompletionAccepted(acceptedTime: Instant, insertedRange: RangeMarker, editor: Editor)

  companion object {
    // If no implementation is registered, this throws a RuntimeException naming the class, its
    // class loader and the current client id.
    fun getInstance(): SmlInlineCompletionMetricsService {
      val service = SmlInlineCompletionMetricsService::class.java
      return ApplicationManager.getApplication().getService(service)
        ?: throw RuntimeException("Cannot find service ${service.name} (classloader=${service.classLoader}, client=${ClientId.currentOrNull})")
    }
  }
}

// Runs [deferred] once the caret leaves the inserted range; a caret must start inside it.
internal fun Editor.runOnCursorExit(insertedRange: RangeMarker, deferred: () -> Unit) {
  // IntRange includes both ends, so for an insertion spanning 10 to 15, a caret at 15 (just after
  // the text) still counts as inside.
  val insertedOffsetRange = IntRange(insertedRange.startOffset, insertedRange.endOffset)
  val caretModel = caretModel
  // With no caret in range, only an error is logged and no listener is attached, so deferred never
  // runs.
  if (caretModel.allCarets.none { it.offset in insertedOffsetRange }) {
    Logger.getInstance(SmlInlineCompletionMetricsServiceImpl::class.java)
      .error("No caret in the inserted range found.")
    return
  }

  caretModel.addCaretListener(InlineCompletionCaretListener(insertedRange, deferred))
}
