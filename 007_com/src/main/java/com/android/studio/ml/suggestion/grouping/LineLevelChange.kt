package com.android.studio.ml.suggestion.grouping

import com.android.studio.ml.suggestion.AnchoredDiffChunk

/**
 * Represents a change to a single line of text.
 *
 * This is the fundamental unit used by [GroupingJustification]s to analyze changes.
 * It encapsulates the original line, the new line, and metadata about
 * the line's position and source.
 */
internal sealed interface LineLevelChange {
  val sourceChunk: AnchoredDiffChunk
  val lineNumber: Int
  val originalText: String
  val newText: String
  val signature: Signature

  /**
   * A structured breakdown of the changes within a line.
   *
   * This representation is key to identifying similar patterns of change across
   * different lines.
   *
   * ```
   * Given 'originalLine' and 'modifiedLine', the parts are derived as follows:
   *
   * originalLine:  |-- prefix --| removed |-- suffix --|
   * modifiedLine:  |-- prefix --| added   |-- suffix --|
   * ```
   */
  data class Signature(
    val commonPrefix: String,
    val removed: String,
    val added: String,
    val commonSuffix: String
  )

  data class Modification(
    override val sourceChunk: AnchoredDiffChunk,
    override val lineNumber: Int,
    override val originalText: String,
    override val newText: String
  ) : LineLevelChange {
    /**
     * The [Signature] of changes for this [LineLevelChange], computed lazily.
     */
    override val signature by lazy(LazyThreadSafetyMode.PUBLICATION) {
      // PUBLICATION may run this more than once under contention. The computation has no side
      // effects and gives the same result every time.
      computeSignature()
    }

    /**
     * The suffix is taken only from what follows the prefix, so the two never overlap. Example:
     * "abcabc" to "abc" gives prefix "abc", removed "abc", added "" and suffix "".
     */
    private fun computeSignature(): Signature {
      val commonPrefix = originalText.commonPrefixWith(newText)
      val prefixLength = commonPrefix.length
      val originalRemainder = originalText.substring(prefixLength)
      val newRemainder = newText.substring(prefixLength)
      val commonSuffix = originalRemainder.commonSuffixWith(newRemainder)
      val removed = originalRemainder.removeSuffix(commonSuffix)
      val added = newRemainder.removeSuffix(commonSuffix)
      return Signature(commonPrefix, removed, added, commonSuffix)
    }

    /**
     * Narrows the given anchor to the changed part of this line.
     */
    fun adjustAnchorForChangesWithinLine(originalAnchor: AnchoredDiffChunk): AnchoredDiffChunk {
      // The signature offsets are measured on originalText and newText, so the anchor's line at
      // lineNumber must hold the same text. Otherwise this throws IllegalArgumentException.
      require(originalAnchor.originalContentLines[lineNumber] == originalText)
      require(originalAnchor.newContentLines[lineNumber] == newText)
      return originalAnchor.getAdjustedAnchorInSingleLine(
        lineNumber,
        signature.commonPrefix.length,
        signature.removed.length,
        lineNumber,
        signature.commonPrefix.length,
        signature.added.length
      )
    }
  }

  data class Deletion(
    override val sourceChunk: AnchoredDiffChunk,
    override val lineNumber: Int,
    override val originalText: String
  ) : LineLevelChange {
    override val newText: String = ""
    /**
     * The whole line counts as removed, with nothing shared, so a deletion's signature carries the
     * full original text.
     */
    override val signature: Signature = Signature(
      commonPrefix = "",
      removed = originalText,
      added = "",
      commonSuffix = ""
    )
  }

  data class Addition(
    override val sourceChunk: AnchoredDiffChunk,
    override val lineNumber: Int,
    override val newText: String
  ) : LineLevelChange {
    override val originalText: String = ""
    override val signature: Signature = Signature(
      commonPrefix = "",
      removed = "",
      added = newText,
      commonSuffix = ""
    )
  }
}
