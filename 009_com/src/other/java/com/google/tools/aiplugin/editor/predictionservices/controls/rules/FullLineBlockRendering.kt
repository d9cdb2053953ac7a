/*
 * Merges all chunks of a pure-addition, pure-deletion or ungrouped change into one bounding chunk
 * widened to whole lines. It renders that chunk as a single block replacement control, with the
 * proceed hint used for block controls.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.NoGrouping
import com.google.tools.aiplugin.editor.prediction.grouping.PureAdditionLine
import com.google.tools.aiplugin.editor.prediction.grouping.PureDeletionLine
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.google.tools.aiplugin.editor.predictionservices.controls.hints.ProceedActionHintComponent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Creates a block replacement control for cases where the previous controls could not be used. */
object FullLineBlockRendering :
  CreateControlRule(setOf(PureAdditionLine, PureDeletionLine, NoGrouping)) {
  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: ControlCreator.AggregationPolicy,
  ): List<ControlWithChunks> {
    // This rule never declines with an empty list. If the chunks cannot be combined into a
    // bounding chunk, it throws IllegalArgumentException instead.
    val groupedChunk =
      AnchoredDiffChunk.createBoundingChunk(anchoredGroupedChange.anchoredDiffChunks)
        ?.expandToCompleteLines()
        ?: throw IllegalArgumentException("Could not combine chunks from AnchoredGroupedChange!")
    // The result records only the merged, line-expanded chunk, not the separate chunks it was
    // built from.
    return listOf(
      ControlWithChunks(
        factory.createBlockReplacement(
          groupedChunk,
          editor,
          ProceedActionHintComponent::forBlockControl,
        ),
        listOf(groupedChunk),
      )
    )
  }
}
