package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.GroupingJustification
import com.google.tools.aiplugin.editor.prediction.grouping.IdenticalSubstitution
import com.google.tools.aiplugin.editor.prediction.grouping.IdenticalTransformation
import com.google.tools.aiplugin.editor.prediction.grouping.NoGrouping
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * Rule to create inline diff control for single-line replacements.
 *
 * Depending on the `aggregationPolicy` argument, the rule will either create a control for every
 * change separately, controls for groups of changes (for example, changes separated by white
 * space), or a separate control for the first change followed by grouped controls for the rest.
 */
internal object ReplacementControlForSingleLineReplacements :
  CreateControlRule(
    supportedJustifications =
      setOf<GroupingJustification>(IdenticalTransformation, IdenticalSubstitution, NoGrouping)
  ) {
  /**
   * The spacing test is a strict greater-than, so a net gap of exactly 3 characters starts a new
   * group.
   */
  private const val MIN_SPACING = 3

  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy,
  ): List<ControlWithChunks> {
    val chunks = anchoredGroupedChange.anchoredDiffChunks

    // The rule applies to replacements that consist entirely of single-line substitutions
    if (chunks.isEmpty()) {
      return listOf()
    }
    // A single chunk skips the same-line check.
    if (chunks.size > 1 && !AnchoredDiffChunk.areAllOnSameLine(chunks)) {
      return listOf()
    }
    // New content must not span multiple lines.
    if (chunks.any { it.newContent.contains('\n') }) {
      return listOf()
    }

    // Pure insertions and pure deletions are not handled by this rule.
    if (chunks.any { it.originalContent.isEmpty() || it.newContent.isEmpty() }) {
      return listOf()
    }

    return createForChunks(chunks, editor, factory, aggregationPolicy)
  }

  private fun createForChunks(
    chunks: List<AnchoredDiffChunk>,
    editor: Editor,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy,
  ): List<ControlWithChunks> =
    when (aggregationPolicy) {
      AggregationPolicy.NO_AGGREGATION ->
        chunks.map {
          ControlWithChunks(factory.createReplacementWithinSingleLine(it, editor), listOf(it))
        }
      AggregationPolicy.MAXIMAL_AGGREGATION ->
        createControlsForGroups(
          groups = groupConsecutiveNonOverlappingChunks(chunks),
          editor = editor,
          factory = factory,
        )
      AggregationPolicy.FIRST_CONTROL_SEPARATE -> {
        val firstChunk = chunks.first()
        // With only one chunk this is empty, and grouping then adds no further controls.
        val subsequentChunks = chunks.drop(1)
        val firstControl =
          ControlWithChunks(
            factory.createReplacementWithinSingleLine(firstChunk, editor),
            listOf(firstChunk),
          )
        val remainingGroups = groupConsecutiveNonOverlappingChunks(subsequentChunks)
        val otherControls =
          createControlsForGroups(groups = remainingGroups, editor = editor, factory = factory)
        listOf(firstControl) + otherControls
      }
    }

  private fun createControlsForGroups(
    /** Precondition: No overlapping chunks. */
    groups: List<List<AnchoredDiffChunk>>,
    editor: Editor,
    factory: EditorSuggestionControlFactory,
  ) =
    groups.map { group ->
      val inlineDiffControls =
        group.map { chunk -> factory.createReplacementWithinSingleLine(chunk, editor) }
      // A group of one is used directly rather than wrapped in an aggregate.
      if (inlineDiffControls.size == 1) {
        ControlWithChunks(inlineDiffControls.first(), group)
      } else {
        ControlWithChunks(factory.createAggregate(inlineDiffControls), group)
      }
    }

  private fun groupConsecutiveNonOverlappingChunks(
    chunks: List<AnchoredDiffChunk>
  ): List<List<AnchoredDiffChunk>> {
    if (chunks.isEmpty()) {
      return listOf()
    }
    val allGroups = mutableListOf<List<AnchoredDiffChunk>>()
    val currentGroup = mutableListOf<AnchoredDiffChunk>()
    chunks.forEach { chunk ->
      if (currentGroup.isEmpty()) {
        currentGroup.add(chunk)
        return@forEach
      }
      val lastChunkOfTheCurrentGroup = currentGroup.last()
      // Spacing is measured against the last chunk in the group, not the first.
      if (areSpacedProperly(lastChunkOfTheCurrentGroup, chunk)) {
        currentGroup.add(chunk)
      } else {
        // Copied before clear(), because currentGroup is reused for the next group.
        allGroups.add(currentGroup.toList())
        currentGroup.clear()
        currentGroup.add(chunk)
      }
    }
    if (currentGroup.isNotEmpty()) {
      allGroups.add(currentGroup.toList())
    }
    return allGroups
  }

  private fun areSpacedProperly(c1: AnchoredDiffChunk, c2: AnchoredDiffChunk): Boolean {
    // Negative when c2 starts before c1 ends, which always splits the group.
    val distance = c2.rangeMarker.textRange.startOffset - c1.rangeMarker.textRange.endOffset
    /**
     * An IntelliJ inline diff control may eat up some white space, but we want to avoid controls
     * that have too little white space to be clearly separated visually.
     */
    val eatenSpace = maxOf(c1.newContent.length - c1.rangeMarker.textRange.length, 0)
    // A chunk joins the group only if the gap, minus the space the previous control may eat,
    // exceeds MIN_SPACING. Example: c1 ends at 10 and c2 starts at 16, so the gap is 6. If c1
    // turns a 2-character range into 4 characters, it eats 2. Then 6 - 2 = 4 > 3, so they share a
    // group.
    return distance - eatenSpace > MIN_SPACING
  }
}
