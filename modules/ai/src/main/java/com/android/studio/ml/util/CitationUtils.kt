package com.android.studio.ml.util

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.util.TextRange

/** Picks the citations that concern a part of an answer. */
object CitationUtils {
  /** The citations whose range overlaps [range] (end exclusive); a citation without a range concerns no part. */
  fun getCitationsForRange(citations: List<Citation>, range: TextRange): List<Citation> =
    citations.filter { citation ->
      val citationRange = citation.range ?: return@filter false
      citationRange.startOffset < range.endOffset && range.startOffset < citationRange.endOffset
    }
}
