/*
 * Handles a change that is one chunk inserting text into an existing non-blank line without adding
 * line breaks. doCreate filters the chunk's shape, and createForChunk builds the control. Short
 * text gets an insertion within the line, while text longer than SMALL_CHANGE_CHAR_LIMIT
 * characters gets an inline replacement.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedSnippetsForSingleLineChunk
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.NoGrouping
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * Creates controls for single-line insertions into a non-blank line.
 *
 * Insertions longer than [SMALL_CHANGE_CHAR_LIMIT] use an inline replacement instead.
 */
object InsertionForSmallSingleLineChanges : CreateControlRule(setOf(NoGrouping)) {
  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: ControlCreator.AggregationPolicy,
  ): List<ControlWithChunks> {
    // Only apply this for single line insertions
    val chunk = anchoredGroupedChange.anchoredDiffChunks.singleOrNull() ?: return emptyList()
    // Any original text makes the chunk a replacement or deletion rather than a pure insertion.
    if (chunk.originalContent.isNotEmpty()) return emptyList()
    val fullOriginalLine = chunk.expandToCompleteLines().originalContent
    // Expanding to complete lines exposes the whole line the insertion lands in, and a blank or
    // empty line is declined.
    if (fullOriginalLine.isBlank()) return emptyList()

    val newContent = chunk.newContent
    // Inserted text containing a newline would span several lines, so it is declined along with
    // empty text.
    if (newContent.isEmpty() || '\n' in newContent) return emptyList()

    return createForChunk(chunk, editor, project, factory)
  }

  private fun createForChunk(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
  ): List<ControlWithChunks> {
    val highlightedSnippets =
      createHighlightedSnippetsForSingleLineChunk(chunk, project, editor.safeVirtualFile())
    val control =
      // For larger changes, use an inline replacement.
      if (chunk.newContent.length > SMALL_CHANGE_CHAR_LIMIT) {
        factory.createInlineReplacement(chunk, editor, highlightedSnippets) ?: return emptyList()
      } else {
        factory.createInsertionWithinSingleLine(chunk, editor, highlightedSnippets)
      }
    return listOf(ControlWithChunks(control, listOf(chunk)))
  }

  const val SMALL_CHANGE_CHAR_LIMIT = 40
}
