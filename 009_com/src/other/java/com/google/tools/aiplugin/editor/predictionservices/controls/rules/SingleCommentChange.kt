/*
 * Builds exactly one control for a change: an inline single-line replacement when all chunks sit
 * on the same line, otherwise a block replacement with a proceed-action hint, both drawn over one
 * bounding chunk made from all the chunks.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.IntraPsiGravity
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.google.tools.aiplugin.editor.predictionservices.controls.hints.ProceedActionHintComponent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import javax.swing.JComponent

/**
 * Rule to create a control when the change intersects with a comment element.
 */
internal object SingleCommentChange : CreateControlRule(setOf(IntraPsiGravity)) {
  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy,
  ): List<ControlWithChunks> {
    val chunks = anchoredGroupedChange.anchoredDiffChunks
    // An empty change yields no control, so the later calls always get at least one chunk.
    if (chunks.isEmpty()) {
      return listOf()
    }
    // If createBoundingChunk returns null, the rule produces no control instead of failing.
    val boundingChunk =
      AnchoredDiffChunk.createBoundingChunk(anchoredGroupedChange.anchoredDiffChunks) ?: return listOf()
    val areAllOnSameLine = AnchoredDiffChunk.areAllOnSameLine(chunks)
    val control =
      if (areAllOnSameLine) {
        factory.createReplacementWithinSingleLine(boundingChunk, editor)
      } else {
        // Multi-line changes use the bounding chunk widened by expandToCompleteLines, so the block
        // control covers whole lines.
        val boundingChunkFromFullLines = boundingChunk.expandToCompleteLines()
        val hintsComponent: (Editor) -> JComponent =
          ProceedActionHintComponent.Companion::forBlockControl
        factory.createBlockReplacement(boundingChunkFromFullLines, editor, hintsComponent)
      }
    // The returned chunk list holds the unexpanded bounding chunk, not the original chunks or the
    // line-expanded one, even for block controls.
    return listOf(ControlWithChunks(control, listOf(boundingChunk)))
  }
}
