package com.android.studio.ml.suggestion.grouping

/** A pattern that groups consecutive line changes (see toGroupedChanges). */
internal interface GroupingJustification {
  /** The group starting at [startIndex] of [changes] that this pattern finds, or null. */
  fun match(changes: List<LineLevelChange>, startIndex: Int): Match?

  /** A found [group], which takes [consumedCount] changes. */
  data class Match(val group: GroupedChange, val consumedCount: Int)
}
