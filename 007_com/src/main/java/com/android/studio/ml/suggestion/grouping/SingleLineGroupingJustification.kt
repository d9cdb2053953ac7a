package com.android.studio.ml.suggestion.grouping

/**
 * Base class for groupings of consecutive single-line modifications with similar signatures.
 */
internal abstract class SingleLineGroupingJustification : GroupingJustification {
  /**
   * Whether a given [second] signature is similar to [first] according to the
   * [GroupingJustification] criteria.
   */
  protected abstract fun areSimilar(
    first: LineLevelChange.Signature,
    second: LineLevelChange.Signature
  ): Boolean

  override fun match(changes: List<LineLevelChange>, startIndex: Int): GroupingJustification.Match? {
    val firstChange = changes[startIndex] as? LineLevelChange.Modification ?: return null
    val firstSignature = firstChange.signature
    // A first signature that fails the criteria against itself cannot start a group.
    if (!areSimilar(firstSignature, firstSignature)) return null

    val groupableMods = mutableListOf(firstChange)
    for (nextIndex in (startIndex + 1) until changes.size) {
      // Any deletion or addition ends the run.
      val nextChange = changes[nextIndex] as? LineLevelChange.Modification ?: break
      val nextSignature = nextChange.signature
      // Each line is compared to the first, not the previous, so similarity cannot drift along the
      // run.
      if (!areSimilar(firstSignature, nextSignature)) break
      groupableMods.add(nextChange)
    }
    // At least two consecutive modifications are needed, otherwise it
    // isn't much of a "group".
    if (groupableMods.size < 2) return null
    val group = GroupedChange.ModificationGroup(this, groupableMods)
    return GroupingJustification.Match(group, groupableMods.size)
  }
}
