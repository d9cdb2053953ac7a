/*
 * Handles a change made of exactly one chunk that removes text within a single original line, and
 * returns one deletion control for that chunk. Any other shape yields an empty list.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.NoGrouping
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Creates controls for single line deletions. */
object DeletionControlForSingleLineDeletions : CreateControlRule(setOf(NoGrouping)) {
  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: ControlCreator.AggregationPolicy,
  ): List<ControlWithChunks> {
    // Only create this for single line deletions
    val chunk = anchoredGroupedChange.anchoredDiffChunks.singleOrNull() ?: return emptyList()
    val boundingLines = chunk.originalBoundaryLines()
    // A deletion spanning several lines has differing first and last boundary lines and is
    // declined; boundaries of 4 and 4 pass.
    if (boundingLines.first != boundingLines.last) return emptyList()

    // A chunk with replacement text is not a pure deletion, and one with no original text deletes
    // nothing, so both are declined.
    if (chunk.newContent.isNotEmpty()) return emptyList()
    if (chunk.originalContent.isEmpty()) return emptyList()

    return listOf(
      ControlWithChunks(
        factory.createDeletionWithinSingleLine(chunk, editor),
        listOf(chunk),
      )
    )
  }
}
