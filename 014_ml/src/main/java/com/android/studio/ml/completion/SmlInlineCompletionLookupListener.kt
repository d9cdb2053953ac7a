/*
 * Hides the visible inline completion whenever the highlighted item changes in a focused code
 * completion lookup.
 */
package com.android.studio.ml.completion

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener

private object SmlInlineCompletionLookupListener : LookupListener {
  override fun currentItemChanged(event: LookupEvent) {
    if (!event.lookup.isFocused) return
    val editor = event.lookup.editor
    // Without an active inline completion session or handler for this editor there is nothing to
    // hide, so the listener returns quietly.
    val context = InlineCompletionContext.getOrNull(editor) ?: return
    val handler = InlineCompletion.getHandlerOrNull(editor) ?: return

    // Hide the shown inline completion when the focused lookup selection changes.
    handler.hide(context)
  }
}
