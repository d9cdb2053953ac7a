package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.grouping.GroupedChange
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor

/**
 * Rule that will render the following set of [GroupedChange]s, each of which must have a single
 * chunk:
 *
 * - [GroupedChange.AdditionGroup]
 * - [GroupedChange.DeletionGroup]
 * - [GroupedChange.ReplacementGroup]
 *
 * This rule will create a block replacement control.
 */
object FullLineBlockRendering :
  CreateControlRule(
    setOf(
      GroupedChange.AdditionGroup::class,
      GroupedChange.DeletionGroup::class,
      GroupedChange.ReplacementGroup::class
    )
  ) {
  /**
   * This never returns null. A group with zero chunks or several distinct chunks fails the require
   * with IllegalArgumentException instead of falling through to another rule.
   */
  override fun doCreate(
    groupedChange: GroupedChange,
    editor: Editor,
    factory: EditorSuggestionControlFactory
  ): ControlWithChunks {

    // Several changes on one chunk collapse to one entry here. For example, three additions on the
    // same chunk give a size of 1.
    val chunks = groupedChange.changes.map { it.sourceChunk }.distinct()

    // All three of these change types should only ever have a single chunk, which means all the
    // chunks should be equal.
    require(chunks.size == 1) {
      "AdditionGroup, DeletionGroup, and ReplacementGroup all only ever have a single chunk."
    }

    val chunk = chunks.single()
    val control =
      factory.createBlockReplacement(
        groupedChange.getAdjustedAnchor(chunk),
        editor
      )

    // The returned chunk list always holds exactly the one chunk used for the anchor.
    return ControlWithChunks(control, listOf(chunk))
  }
}
