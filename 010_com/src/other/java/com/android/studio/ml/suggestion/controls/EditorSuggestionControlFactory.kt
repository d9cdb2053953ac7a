package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedRowsForChunk
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedSnippetsForSingleLineChunk
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * A service for creating different types of [EditorSuggestionControl]s.
 *
 * @param project the project the suggestions are being created for
 */
@Service(Service.Level.PROJECT)
internal class EditorSuggestionControlFactory private constructor(private val project: Project) {
  companion object {
    /** Returns the service instance for [project]. */
    fun getInstance(project: Project): EditorSuggestionControlFactory = project.service()
  }

  /**
   * Creates a the UI uxperience for a chunk of diff that is a single, inline replacement.
   * @param anchoredChunk the chunk of code that needs to be replaced.
   * @param editor the editor containing [anchoredChunk]
   */
  fun createInlineReplacement(
    anchoredChunk: AnchoredDiffChunk,
    editor: Editor
  ): EditorSuggestionControl? {
    // Inline replacements handle only one line on each side. A newline in either the original or
    // the new text throws IllegalArgumentException here.
    require(!anchoredChunk.originalContent.contains('\n'))
    require(!anchoredChunk.newContent.contains('\n'))

    val snippets = createHighlightedSnippetsForSingleLineChunk(anchoredChunk, project, editor.virtualFile)
    return InlineReplacementSuggestionControl.create(snippets, anchoredChunk, project, editor)
  }

  /**
   * Creates the UI experience for a chunk of diff that is a block replacement.
   * @param anchoredChunk the chunk of code that needs to be replaced.
   * @param editor the editor containing [anchoredChunk]
   */
  fun createBlockReplacement(
    anchoredChunk: AnchoredDiffChunk,
    editor: Editor
  ): EditorSuggestionControl {
    val rows = createHighlightedRowsForChunk(anchoredChunk, project, editor.virtualFile)
    return BlockReplacementSuggestionControl.create(rows, anchoredChunk, project, editor)
  }

  /** Creates the UI experience for the given chunk as an outer popout. */
  fun createPopoutReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor
  ): EditorSuggestionControl {
    val rows = createHighlightedRowsForChunk(chunk, project, editor.virtualFile)
    val viewModel =
      PopoutSuggestionControl.ViewModel(
        highlightedRows = rows,
        endOffset = chunk.rangeMarker.textRange.endOffset
      )
    // A popout always wraps exactly one chunk, so it is passed as a single-element list.
    return PopoutSuggestionControl(viewModel, project, editor, listOf(chunk))
  }

  /** Creates an aggregate suggestion that wraps all [childSuggestions]. */
  fun createAggregate(childSuggestions: List<EditorSuggestionControl>): EditorSuggestionControl {
    // The aggregate gets the same project as its children, and the list is passed through as
    // given.
    return AggregateEditorSuggestionControl(project, childSuggestions)
  }
}
