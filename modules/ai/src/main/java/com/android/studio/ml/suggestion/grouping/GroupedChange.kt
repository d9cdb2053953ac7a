/*
 * Groups of line changes shown as one suggestion. getAdjustedAnchor narrows a source chunk's
 * anchor to the group's own lines. The base version, used by addition, deletion and replacement
 * groups, finds the span of deleted original lines and of added new lines; both modification
 * groups pass their changes to adjustForModifications instead.
 */
package com.android.studio.ml.suggestion.grouping

import com.android.studio.ml.suggestion.AnchoredDiffChunk

/** Line changes shown together as one suggestion. */
internal sealed class GroupedChange {
  abstract val changes: List<LineLevelChange>

  /** [chunk]'s anchor narrowed to this group's lines of it. */
  open fun getAdjustedAnchor(chunk: AnchoredDiffChunk): AnchoredDiffChunk {
    // Changes taken from other chunks are left out. first() below needs at least one change of
    // chunk here.
    val ofChunk = changes.filter { it.sourceChunk == chunk }
    val deleted = ofChunk.filterIsInstance<LineLevelChange.Deletion>()
    val added = ofChunk.filterIsInstance<LineLevelChange.Addition>()
    val (originalStart, originalCount) =
      if (deleted.isEmpty()) Pair(added.first().lineNumber.coerceAtMost(chunk.originalContentLines.size), 0)
      else getContiguousLineStartAndCount(deleted)
    // The same holds the other way: with no additions, the new span is empty at the first
    // deletion's line.
    val (newStart, newCount) =
      if (added.isEmpty()) Pair(deleted.first().lineNumber.coerceAtMost(chunk.newContentLines.size), 0)
      else getContiguousLineStartAndCount(added)
    return chunk.getAdjustedAnchorForLines(originalStart, originalCount, newStart, newCount)
  }

  data class AdditionGroup(override val changes: List<LineLevelChange.Addition>) : GroupedChange()

  data class DeletionGroup(override val changes: List<LineLevelChange.Deletion>) : GroupedChange()

  data class ReplacementGroup(
    val deletionsToReplace: List<LineLevelChange.Deletion>,
    val replacementAdditions: List<LineLevelChange.Addition>,
  ) : GroupedChange() {
    /**
     * Deletions come before additions.
     */
    override val changes: List<LineLevelChange> = deletionsToReplace + replacementAdditions
  }

  /** Modifications of consecutive lines that follow one pattern. */
  data class ModificationGroup(
    val justification: GroupingJustification,
    override val changes: List<LineLevelChange.Modification>,
  ) : GroupedChange() {
    override fun getAdjustedAnchor(chunk: AnchoredDiffChunk) = chunk.adjustForModifications(changes)
  }

  /** Modifications of consecutive lines that follow no pattern. */
  data class ModificationBlock(override val changes: List<LineLevelChange.Modification>) : GroupedChange() {
    override fun getAdjustedAnchor(chunk: AnchoredDiffChunk) = chunk.adjustForModifications(changes)
  }
}
