/*
 * Turns a change grouped as identical substitutions or transformations into one inline replacement
 * control per chunk. It then packages those controls according to the aggregation policy. doCreate
 * builds all controls up front and continues only if every chunk got one. createForChunks then
 * decides how controls and chunks are paired into the returned ControlWithChunks entries.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.IdenticalSubstitution
import com.google.tools.aiplugin.editor.prediction.grouping.IdenticalTransformation
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * Creates [EditorSuggestionControl]s for each chunk, for identical substitution and
 * transformation groups. This rule aggregates chunks as per [ControlCreator.AggregationPolicy].
 */
object ModificationGroupInlineRule :
  CreateControlRule(setOf(IdenticalSubstitution, IdenticalTransformation)) {
  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: ControlCreator.AggregationPolicy,
  ): List<ControlWithChunks> {
    val chunks = anchoredGroupedChange.anchoredDiffChunks
    val inlineControls = chunks.mapNotNull { factory.createInlineReplacement(it, editor) }
    // If any chunk got no inline replacement, the controls already created are disposed through
    // Disposer before declining, so no partial set is returned.
    if (inlineControls.size != chunks.size) {
      inlineControls.forEach { Disposer.dispose(it as Disposable) }
      return emptyList()
    }

    return createForChunks(chunks, inlineControls, factory, aggregationPolicy)
  }

  private fun createForChunks(
    chunks: List<AnchoredDiffChunk>,
    controls: List<EditorSuggestionControl>,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: ControlCreator.AggregationPolicy,
  ): List<ControlWithChunks> {
    return when (aggregationPolicy) {
      ControlCreator.AggregationPolicy.NO_AGGREGATION -> {
        // Controls and chunks line up by index because the check above guarantees mapNotNull
        // dropped none, and each chunk gets its own control.
        controls.zip(chunks).map { (control, chunk) -> ControlWithChunks(control, listOf(chunk)) }
      }
      ControlCreator.AggregationPolicy.MAXIMAL_AGGREGATION -> {
        // A single aggregate control covers every chunk.
        listOf(ControlWithChunks(factory.createAggregate(controls), chunks))
      }
      ControlCreator.AggregationPolicy.FIRST_CONTROL_SEPARATE -> {
        // With one control there is nothing left to aggregate, so that control alone covers the
        // chunk list.
        if (controls.size <= 1) {
          return listOf(ControlWithChunks(controls.first(), chunks))
        }

        // For chunks A, B and C this yields two entries: A's control with [A], and an aggregate of
        // B's and C's controls with [B, C].
        val firstControlWithChunks = ControlWithChunks(controls.first(), listOf(chunks.first()))
        val remainingControls = controls.drop(1)
        val remainingChunks = chunks.drop(1)

        val remainingControlsAggregated = factory.createAggregate(remainingControls)
        val remainingControlWithChunks =
          ControlWithChunks(remainingControlsAggregated, remainingChunks)

        listOf(firstControlWithChunks, remainingControlWithChunks)
      }
    }
  }
}
