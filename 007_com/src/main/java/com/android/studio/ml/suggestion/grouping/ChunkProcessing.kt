package com.android.studio.ml.suggestion.grouping

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.grouping.justifications.IdenticalSubstitution
import com.android.studio.ml.suggestion.grouping.justifications.PrefixAddition
import com.android.studio.ml.suggestion.grouping.justifications.PrefixRemoval
import com.android.studio.ml.suggestion.grouping.justifications.SuffixAddition
import com.android.studio.ml.suggestion.grouping.justifications.SuffixRemoval

import org.jetbrains.annotations.VisibleForTesting

/** The ordered list of justifications to check for grouping; the first match wins. */
private val ALL_JUSTIFICATIONS: List<GroupingJustification> =
  listOf(
    PrefixAddition,
    PrefixRemoval,
    SuffixAddition,
    SuffixRemoval,
    IdenticalSubstitution
  )

/**
 * Processes a list of [AnchoredDiffChunk]s and converts them into a structured list of
 * [GroupedChange]s.
 *
 * This function orchestrates a two-stage analysis. First, it deconstructs the chunks into
 * individual line changes. Second, it runs these changes through a "justification pipeline" to find
 * and group modifications that follow recognized patterns.
 *
 * @return A list of [GroupedChange] objects.
 */
internal fun List<AnchoredDiffChunk>.toGroupedChanges(): List<GroupedChange> {
  // Stage 1: Deconstruct chunks into a clean list of line-by-line changes.
  val lineLevelChanges = explodeChunksToLineLevelChanges(this)

  // Stage 2: Run the changes through the justification pipeline to create groups.
  return groupLineLevelChanges(lineLevelChanges)
}

internal fun explodeChunksToLineLevelChanges(chunks: List<AnchoredDiffChunk>): List<LineLevelChange> =
  chunks.flatMap { chunk ->
    val originalLines = chunk.originalContentLines
    val newLines = chunk.newContentLines

    // Equal line counts pair old and new lines by index. Otherwise every old line becomes a
    // Deletion and every new line an Addition, with no pairing between them.
    if (originalLines.size == newLines.size) {
      // Case 1: Line counts match. Create a list of Modification changes.
      // This serves as the input for the justification engine.
      originalLines.mapIndexed { index, originalLine ->
        LineLevelChange.Modification(
          sourceChunk = chunk,
          lineNumber = index,
          originalText = originalLine,
          newText = newLines[index]
        )
      }
    } else {
      // Case 2: Line counts differ. This is a block-level change.
      // We explode it into separate Deletion and Addition changes.
      val deletions =
        originalLines.mapIndexed { index, line ->
          LineLevelChange.Deletion(
            sourceChunk = chunk,
            lineNumber = index,
            originalText = line
          )
        }

      val additions =
        newLines.mapIndexed { index, line ->
          LineLevelChange.Addition(
            sourceChunk = chunk,
            lineNumber = index,
            newText = line
          )
        }
      // Deletions come before additions so that tryCreateReplacementGroup finds them adjacent. For
      // example, 2 old and 3 new lines give 2 Deletions followed by 3 Additions.
      deletions + additions
    }
  }

/**
 * Groups a list of [LineLevelChange]s, first into "smart" justification matches and then, for the
 * remaining changes, by simple contiguity rules.
 */
@VisibleForTesting
internal fun groupLineLevelChanges(changes: List<LineLevelChange>): List<GroupedChange> {
  // An empty input returns an empty list before either pass runs.
  if (changes.isEmpty()) return emptyList()

  val smartGroups = findSmartModificationGroups(changes)
  return assembleGroupedChanges(changes, smartGroups)
}

/**
 * First pass: scans for "smart" modification patterns like additions, removals or substitutions. It
 * returns a map where the key is the starting index of a pattern and the value is its Match result.
 */
private fun findSmartModificationGroups(
  changes: List<LineLevelChange>
): MutableMap<Int, GroupingJustification.Match> {
  val smartGroups = mutableMapOf<Int, GroupingJustification.Match>()
  var i = 0
  while (i < changes.size) {
    // Rules are tried in ALL_JUSTIFICATIONS order at position i, and the first non-null match is
    // kept.
    val match = ALL_JUSTIFICATIONS.firstNotNullOfOrNull { rule -> rule.match(changes, i) }
    if (match != null) {
      smartGroups[i] = match
      // Skipping the consumed changes keeps matches from overlapping. consumedCount must be at
      // least 1, or i stops advancing and the loop never ends.
      i += match.consumedCount // CRITICAL: Advance 'i' past the entire matched group.
    } else {
      i++
    }
  }
  return smartGroups
}

/**
 * Second pass: iterates through the changes, using the pre-calculated smart groups map and
 * performing fallback grouping of the remaining changes to assemble the final list of
 * [GroupedChange] objects.
 */
private fun assembleGroupedChanges(
  changes: List<LineLevelChange>,
  smartGroups: Map<Int, GroupingJustification.Match>
): List<GroupedChange> {
  val result = mutableListOf<GroupedChange>()
  var currentIndex = 0
  while (currentIndex < changes.size) {
    when {
      // Case 1: The current position starts a "smart" group that needs to be added.
      smartGroups.containsKey(currentIndex) -> {
        // Keys are the start indices recorded in the first pass, and this pass skips each match by
        // the same consumedCount.
        val match = smartGroups.getValue(currentIndex)
        result.add(match.group)
        // CRITICAL: Advance past all changes consumed by the smart match.
        currentIndex += match.consumedCount
      }
      // Case 2: Not a smart group start; use fallback grouping logic.
      else -> {
        // First, check for a standard Deletion block followed by an Addition block.
        val replacementGroup = tryCreateReplacementGroup(changes, currentIndex)
        if (replacementGroup != null) {
          result.add(replacementGroup)
          // This skips both the deletion run and the addition run of the replacement.
          currentIndex += replacementGroup.changes.size
          continue
        }

        // If no replacement was found, handle as a single-block operation.
        val groupedChange =
          when (val currentChange = changes[currentIndex]) {
            is LineLevelChange.Deletion ->
              GroupedChange.DeletionGroup(
                findContiguousRun<LineLevelChange.Deletion>(changes, currentIndex)
              )
            is LineLevelChange.Addition ->
              GroupedChange.AdditionGroup(
                findContiguousRun<LineLevelChange.Addition>(changes, currentIndex)
              )
            // The modification block only groups modifications that were NOT part of any other
            // smart pattern.
            is LineLevelChange.Modification ->
              GroupedChange.ModificationBlock(
                findContiguousRun<LineLevelChange.Modification>(
                  changes,
                  currentIndex
                ) { modification -> !smartGroups.containsKey(changes.indexOf(modification)) }
              )
          }
        // The Modification predicate ends a fallback block at the next index that starts a smart
        // group, so that group is still emitted in Case 1.
        result.add(groupedChange)
        currentIndex += groupedChange.changes.size
      }
    }
  }
  return result
}

/**
 * Tries to create a `ReplacementGroup` by finding a contiguous block of `Deletion`s immediately
 * followed by a contiguous block of `Addition`s from the same source chunk.
 *
 * @return A `ReplacementGroup` if a valid pair of blocks is found, otherwise `null`.
 */
private fun tryCreateReplacementGroup(
  changes: List<LineLevelChange>,
  index: Int
): GroupedChange.ReplacementGroup? {
  // Find a contiguous run of deletions starting at the current index.
  val deletions = findContiguousRun<LineLevelChange.Deletion>(changes, index)
  // The run is empty when the change at index is not a Deletion.
  if (deletions.isEmpty()) {
    return null // Did not start with a deletion block.
  }

  val subsequentIndex = index + deletions.size
  // The deletion run reaches the end of the list, so there is nothing to pair it with.
  if (subsequentIndex >= changes.size) {
    return null // No changes left after the deletion block.
  }

  // Look for an addition run immediately following the deletion run.
  val additions = findContiguousRun<LineLevelChange.Addition>(changes, subsequentIndex)
  if (additions.isEmpty()) {
    return null // Not followed by an addition block.
  }

  // As a final check, ensure they belong to the same original chunk.
  if (deletions.first().sourceChunk == additions.first().sourceChunk) {
    // Pairing only happens within a single chunk. A deletion run from one chunk followed by
    // additions from another is grouped separately.
    return GroupedChange.ReplacementGroup(
      deletionsToReplace = deletions,
      replacementAdditions = additions
    )
  }

  return null
}

/**
 * A generic helper to find a contiguous run of line changes starting at a given index.
 *
 * @param T The reified specific type of change to look for (e.g., Modification).
 * @param list The full list of changes to search through.
 * @param startIndex The index to begin searching from.
 * @param predicate An optional extra condition for an item to be included in the run. For example,
 *   we might only want modifications that have not already been assigned to another group.
 * @return A list of changes of the specified type that form a contiguous block.
 */
private inline fun <reified T : LineLevelChange> findContiguousRun(
  list: List<LineLevelChange>,
  startIndex: Int,
  predicate: (T) -> Boolean = { true }
): List<T> {
  // The run is empty when the start item is not a T or fails the predicate.
  val firstItem = list[startIndex] as? T ?: return emptyList()
  if (!predicate(firstItem)) return emptyList()

  val run = mutableListOf(firstItem)

  // Iterate forward from the item after the start index.
  for (item in list.subList(startIndex + 1, list.size)) {
    if (item is T && item.lineNumber == run.last().lineNumber + 1 && predicate(item)) {
      run.add(item)
    } else {
      break // Sequence is broken.
    }
  }

  return run
}
