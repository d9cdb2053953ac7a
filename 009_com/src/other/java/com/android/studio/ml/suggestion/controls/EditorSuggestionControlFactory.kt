package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

import javax.swing.JComponent

/**
 * Factory class for generating appropriate instances of [EditorSuggestionControl], depending on the
 * nature of the content of the [AnchoredDiffChunk] being processed.
 */
interface EditorSuggestionControlFactory {
  /**
   * Generates an "Inline Replacement" [EditorSuggestionControl], which displays suggestion text
   * directly embedded in the editor pane.
   */
  fun createInlineReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    snippets: List<CodeDisplaySnippet>,
  ): EditorSuggestionControl?

  /**
   * Generates an "Inline Replacement" [EditorSuggestionControl], which displays suggestion text
   * directly embedded in the editor pane. Note: an IllegalArgumentException is thrown if the
   * original or new content of the chunk contains a newline "\n" character.
   */
  fun createInlineReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl?

  /** Generates a "Block Replacement" [EditorSuggestionControl]. */
  fun createBlockReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    hintComponentSupplier: (Editor) -> JComponent,
  ): EditorSuggestionControl

  /**
   * Creates an [EditorSuggestionControl] for an insertion of code into an existing single line.
   *
   * @param chunk The anchored diff chunk defining the insertion.
   * @param editor The editor where the insertion will occur.
   * @param newSnippets Highlighted code snippets for the newly inserted code.
   * @return An [EditorSuggestionControl] implementation managing the insertion.
   */
  fun createInsertionWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    newSnippets: List<CodeDisplaySnippet>,
  ): EditorSuggestionControl

  /** Creates an [AggregateEditorSuggestionControl] to group multiple controls. */
  fun createAggregate(childSuggestions: List<EditorSuggestionControl>): EditorSuggestionControl

  /**
   * Creates an [EditorSuggestionControl] for deleting code within a single line.
   *
   * @param chunk The anchored diff chunk defining the deletion.
   * @param editor The editor where the deletion will occur.
   * @return An [EditorSuggestionControl] implementation managing the deletion.
   */
  fun createDeletionWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl

  /**
   * Creates an [EditorSuggestionControl] for replacing code within a single line.
   *
   * @param chunk The anchored diff chunk defining the replacement.
   * @param editor The editor where the replacement will occur.
   * @return An [EditorSuggestionControl] implementation managing the replacement.
   */
  fun createReplacementWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl

  /**
   * Callers get the factory from the project service container instead of constructing it, so each
   * Project yields its own project-level instance.
   */
  companion object {

    /** Retrieves an instance of the [EditorSuggestionControlFactory] service. */
    fun getInstance(project: Project): EditorSuggestionControlFactory =
      project.service<EditorSuggestionControlFactory>()
  }
}
