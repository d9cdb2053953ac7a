package com.android.studio.ml.suggestion

import com.android.tools.idea.studiobot.util.Diffs
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange

/**
 * A chunk of the DiffView that represents a contiguous block of lines, words, or a single word.
 *
 * This weakly anchors a diff hunk range marker in a Document.
 */
sealed class AnchoredDiffChunk(val rangeMarker: RangeMarker) {

  /** The original content that this [RangeMarker] refers to at its current location. */
  abstract val originalContent: String

  /** The new content that this [RangeMarker] refers to at its current location. */
  abstract val newContent: String

  /** Original lines with newline characters intact. */
  val originalContentLines: List<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
    // Mapping empty text to no lines keeps its line count at zero, so index arithmetic over these
    // lists sees no phantom line.
    if (originalContent.isEmpty()) {
      // An empty string will have one empty element when split.
      listOf()
    } else {
      Diffs.splitWithLineSeparators(originalContent)
    }
  }

  /** New lines with newline characters intact. */
  val newContentLines: List<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
    if (newContent.isEmpty()) {
      // An empty string will have one empty element when split.
      listOf()
    } else {
      Diffs.splitWithLineSeparators(newContent)
    }
  }

  /**
   * Retrieves a new [AnchoredDiffChunk] at the given line positions in the current document, with
   * the original and new text shifted by the given amounts. Line indices are 0-indexed.
   */
  abstract fun getAdjustedAnchorForLines(
    originalLineStart: Int,
    originalLineCount: Int,
    newLineStart: Int,
    newLineCount: Int,
  ): AnchoredDiffChunk

  /**
   * Retrieves a new [AnchoredDiffChunk] for a span within a single original line and a single new
   * line, given by start offset and length within each line. Line indices are 0-indexed.
   */
  abstract fun getAdjustedAnchorInSingleLine(
    originalLineStart: Int,
    originalLineOffsetStart: Int,
    originalLineOffsetLength: Int,
    newLineStart: Int,
    newLineOffsetStart: Int,
    newLineOffsetLength: Int,
  ): AnchoredDiffChunk

  /**
   * [AnchoredDiffChunk] for a deletion/addition/modification (not committed). The text retrieved
   * from the [RangeMarker] refers to the original content, and may be re-anchored via metadata
   * provided for the new content. See [getAdjustedAnchorForLines].
   */
  private class UncommittedChunk(rangeMarker: RangeMarker, override val newContent: String) :
    AnchoredDiffChunk(rangeMarker) {

    /**
     * Read live from the document, so edits inside the marker show up here.
     */
    override val originalContent: String
      get() = rangeMarker.document.getText(rangeMarker.textRange)

    override fun getAdjustedAnchorForLines(
      originalLineStart: Int,
      originalLineCount: Int,
      newLineStart: Int,
      newLineCount: Int,
    ): AnchoredDiffChunk =
      rangeMarker.document
        .let { doc ->
          val lineInEditor = doc.getLineNumber(rangeMarker.textRange.startOffset) + originalLineStart

          val startOffset = doc.getLineStartOffset(lineInEditor)
          // The end is the start of the next line, so a line must follow the block in the
          // document.
          val endOffset = doc.getLineStartOffset(lineInEditor + originalLineCount)
          doc.createRangeMarker(startOffset, endOffset)
        }
        .let { newRangeMarker ->
          val newText = newContentLines.drop(newLineStart).take(newLineCount).joinToString("")
          // Lines keep their separators, so joining with an empty string rebuilds exactly the text
          // of the selected new lines.
          UncommittedChunk(newRangeMarker, newText)
        }

    override fun getAdjustedAnchorInSingleLine(
      originalLineStart: Int,
      originalLineOffsetStart: Int,
      originalLineOffsetLength: Int,
      newLineStart: Int,
      newLineOffsetStart: Int,
      newLineOffsetLength: Int,
    ): AnchoredDiffChunk =
      rangeMarker.document
        .let { doc ->
          val lineInEditor = doc.getLineNumber(rangeMarker.textRange.startOffset) + originalLineStart

          // Offsets are not clamped. Start plus length must stay inside the line, and the same
          // holds for the new-side span taken by substring below.
          val lineStartOffset = doc.getLineStartOffset(lineInEditor)
          doc.createRangeMarker(
            lineStartOffset + originalLineOffsetStart,
            lineStartOffset + originalLineOffsetStart + originalLineOffsetLength,
          )
        }
        .let { newRangeMarker ->
          val newText =
            newContentLines[newLineStart].substring(
              newLineOffsetStart,
              newLineOffsetStart + newLineOffsetLength
            )
          UncommittedChunk(newRangeMarker, newText)
        }
  }

  /**
   * [AnchoredDiffChunk] for a deletion/addition/modification (committed). The text retrieved from
   * the [RangeMarker] is the new content, and may be re-anchored against the [originalContent],
   * used for unapplying the suggestion. See [getAdjustedAnchorForLines].
   */
  private class CommittedChunk(rangeMarker: RangeMarker, override val originalContent: String) :
    AnchoredDiffChunk(rangeMarker) {

    /**
     * The document holds the new text here, so this reads the applied change live.
     */
    override val newContent: String
      get() = rangeMarker.document.getText(rangeMarker.textRange)

    override fun getAdjustedAnchorForLines(
      originalLineStart: Int,
      originalLineCount: Int,
      newLineStart: Int,
      newLineCount: Int,
    ): AnchoredDiffChunk =
      rangeMarker.document
        .let { doc ->
          val lineInEditor = doc.getLineNumber(rangeMarker.textRange.startOffset) + newLineStart

          // Anchored by new-side indices because the committed document contains the new text. The
          // original side comes only from the stored originalContent.
          val startOffset = doc.getLineStartOffset(lineInEditor)
          val endOffset = doc.getLineStartOffset(lineInEditor + newLineCount)
          doc.createRangeMarker(startOffset, endOffset)
        }
        .let { newRangeMarker ->
          val newOrigText = originalContentLines.drop(originalLineStart).take(originalLineCount).joinToString("")
          CommittedChunk(newRangeMarker, newOrigText)
        }

    override fun getAdjustedAnchorInSingleLine(
      originalLineStart: Int,
      originalLineOffsetStart: Int,
      originalLineOffsetLength: Int,
      newLineStart: Int,
      newLineOffsetStart: Int,
      newLineOffsetLength: Int,
    ): AnchoredDiffChunk =
      rangeMarker.document
        .let { doc ->
          val lineInEditor = doc.getLineNumber(rangeMarker.textRange.startOffset) + newLineStart

          val lineStartOffset = doc.getLineStartOffset(lineInEditor)
          doc.createRangeMarker(
            lineStartOffset + newLineOffsetStart,
            lineStartOffset + newLineOffsetStart + newLineOffsetLength,
          )
        }
        .let { newRangeMarker ->
          val withoutChange =
            originalContentLines[originalLineStart]
              .substring(
                originalLineOffsetStart,
                originalLineOffsetStart + originalLineOffsetLength
              )
          // Keeps the original text of that span so the change can be undone at the new range.
          CommittedChunk(newRangeMarker, withoutChange)
        }
  }

  /**
   * Both factories create a marker over textRange. Committed ranges cover the inserted text, and
   * uncommitted ranges cover the text it will replace.
   */
  companion object {
    /**
     * Creates an [AnchoredDiffChunk] for a change that has been committed to the provided
     * [Document].
     *
     * @param document The [Document] to anchor the change to, containing the new content.
     * @param textRange The [TextRange] inclusive of the new change.
     * @param originalContent The original [String] that the new text is replacing.
     */
    fun forCommittedChange(document: Document, textRange: TextRange, originalContent: String): AnchoredDiffChunk =
      document.createRangeMarker(textRange).let { CommittedChunk(it, originalContent) }

    /**
     * Creates an [AnchoredDiffChunk] for a change that may be committed to the provided [Document].
     *
     * @param document The [Document] to anchor the change to, containing the original content.
     * @param textRange The [TextRange] that the new text is replacing.
     * @param newContent The new [String] that will replace the original text.
     */
    fun forUncommittedChange(document: Document, textRange: TextRange, newContent: String): AnchoredDiffChunk =
      document.createRangeMarker(textRange).let { UncommittedChunk(it, newContent) }
  }
}
