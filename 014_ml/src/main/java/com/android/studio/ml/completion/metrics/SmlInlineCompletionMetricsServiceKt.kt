@file:JvmName("SmlInlineCompletionMetricsServiceKt")

package com.android.studio.ml.completion.metrics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker

// Runs [deferred] once the caret leaves the inserted range; a caret must start inside it.
internal fun Editor.runOnCursorExit(insertedRange: RangeMarker, deferred: () -> Unit) {
  // Inclusive, so a caret at endOffset, just after the inserted text, counts as inside.
  val insertedOffsetRange = IntRange(insertedRange.startOffset, insertedRange.endOffset)
  val caretModel = caretModel
  // Without such a caret the listener is never added and deferred never runs.
  if (caretModel.allCarets.none { it.offset in insertedOffsetRange }) {
    Logger.getInstance(SmlInlineCompletionMetricsServiceImpl::class.java)
      .error("No caret in the inserted range found.")
    return
  }

  caretModel.addCaretListener(InlineCompletionCaretListener(insertedRange, deferred))
}
