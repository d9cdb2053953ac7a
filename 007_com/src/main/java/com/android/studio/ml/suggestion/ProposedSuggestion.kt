package com.android.studio.ml.suggestion

import com.intellij.openapi.util.TextRange

/** A representation of a code suggestion. */
data class ProposedSuggestion (
  /**  The range to which this suggestion applies within the document. */
  val documentRange: TextRange,
  /**  The original text that the suggestion applies to. */
  val oldText: String,
  /**  The new text that the suggestion will replace the old text with. */
  val newText: String,
) {
  companion object {
    /**
     * Copies the marker's current range and both texts, so later edits that move the marker are
     * not reflected here.
     */
    internal fun fromAnchoredDiffChunk(diffChunk: AnchoredDiffChunk) = ProposedSuggestion(diffChunk.rangeMarker.textRange, diffChunk.originalContent, diffChunk.newContent)
  }
}
