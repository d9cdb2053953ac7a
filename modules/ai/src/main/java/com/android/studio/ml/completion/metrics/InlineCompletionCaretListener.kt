package com.android.studio.ml.completion.metrics

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener

/**
 * Runs [deferred] the first time the caret leaves [insertedRange] (its end included), then stops listening. A range
 * that is no longer valid stops it too, without running [deferred].
 */
internal class InlineCompletionCaretListener(
  private val insertedRange: RangeMarker,
  private val deferred: () -> Unit,
) : CaretListener {
  override fun caretPositionChanged(event: CaretEvent) {
    if (!insertedRange.isValid) {
      event.editor.caretModel.removeCaretListener(this)
      return
    }
    if (event.editor.caretModel.offset in insertedRange.startOffset..insertedRange.endOffset) return
    event.editor.caretModel.removeCaretListener(this)
    deferred()
  }
}
