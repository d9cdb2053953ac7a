package com.android.studio.ml.suggestion.grouping

import com.android.studio.ml.suggestion.AnchoredDiffChunk

/**
 * Adjusts the chunk's anchor to the contiguous lines of this chunk that are modifications.
 *
 * An anchor can be a [LineLevelChange.Modification] if it changes a single line of code into a
 * single line of code.
 */
internal fun AnchoredDiffChunk.adjustForModifications(
  changes: List<LineLevelChange.Modification>
): AnchoredDiffChunk {
  // Only this chunk's modifications count. They must be non-empty and contiguous, or
  // getContiguousLineStartAndCount throws.
  val modificationsForChunk =
    changes.filter { it.sourceChunk == this }
  val (startLineNumber, lineCount) =
    getContiguousLineStartAndCount(modificationsForChunk)

  // Modifications map lines one to one, so the old and new sides share the same start and count.
  return getAdjustedAnchorForLines(
    originalLineStart = startLineNumber,
    originalLineCount = lineCount,
    newLineStart = startLineNumber,
    newLineCount = lineCount
  )
}

/** Returns the first line number and the line count of [changes], which must be contiguous. */
internal fun getContiguousLineStartAndCount(
  changes: List<LineLevelChange>
): Pair<Int, Int> {
  // An empty list throws NoSuchElementException here.
  val startLineNumber = changes.first().lineNumber
  var lastSeenLineNumber = startLineNumber

  for (change in changes.drop(1)) {
    // A gap, duplicate or descending line number throws IllegalArgumentException.
    require(change.lineNumber == lastSeenLineNumber + 1)
    lastSeenLineNumber = change.lineNumber
  }

  // Line numbers 5, 6, 7 give (5, 3).
  return Pair(startLineNumber, lastSeenLineNumber - startLineNumber + 1)
}
