/*
 * Turns an AnchoredDiffChunk into the matching EditorSuggestionControl for a project. It builds
 * highlighted snippets or rows where a control needs them, then passes them with the chunk's range
 * marker, the project and the editor to that control's factory method. Single-line inline
 * replacement checks for newlines before building snippets and delegating to the snippet overload.
 * Block replacement chooses between an append layout and an original-versus-new layout. Any path
 * that needs file context resolves the editor's VirtualFile through safeVirtualFile, which throws
 * when none can be found.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedRowsNewLines
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedRowsNewLinesWithAppend
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedRowsOriginalLines
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedSnippetsForSingleLineChunk
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import javax.swing.JComponent

/** Default implementation of [EditorSuggestionControlFactory]. */
private class EditorSuggestionControlFactoryImpl
private constructor(private val project: Project) : EditorSuggestionControlFactory {

  override fun createInlineReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl? {
    // Each require throws IllegalArgumentException on a newline, so only single-line chunks reach
    // the snippet builder.
    require(!chunk.originalContent.contains('\n'))
    require(!chunk.newContent.contains('\n'))
    return createInlineReplacement(
      chunk,
      editor,
      createHighlightedSnippetsForSingleLineChunk(chunk, project, editor.safeVirtualFile()),
    )
  }

  override fun createInlineReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    snippets: List<CodeDisplaySnippet>,
  ): EditorSuggestionControl? {
    // The nullable result of create is returned unchanged; this overload does no newline check of
    // its own.
    return InlineReplacementSuggestionControl.create(snippets, chunk, project, editor)
  }

  override fun createBlockReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    hintComponentSupplier: (Editor) -> JComponent,
  ): EditorSuggestionControl {
    // A single non-empty original line that the new content starts with is treated as an append.
    val isAppendAction =
      chunk.originalContentLines.size == 1 &&
        chunk.originalContent.isNotEmpty() &&
        chunk.newContent.startsWith(chunk.originalContent)
    // Example: original "val x" and new "val x = 1" form one non-empty line that the new text
    // starts with, so the append branch runs.
    return if (isAppendAction) {
      // On append the original rows are empty, so only the new rows, built with append
      // highlighting, are shown.
      BlockReplacementSuggestionControl.create(
        emptyList(),
        createHighlightedRowsNewLinesWithAppend(chunk, project, editor.safeVirtualFile()),
        chunk,
        project,
        editor,
        withLineNumbers = true,
      ) {
        // The supplier is not called here; the control receives a no-argument lambda bound to this
        // editor.
        hintComponentSupplier(editor)
      }
    } else {
      // If the original content is blank and the new content is not, don't show the original lines
      BlockReplacementSuggestionControl.create(
        if (chunk.originalContent.isBlank() && chunk.newContent.isNotBlank()) {
          // Example: original "   " and new "return 1" give no original rows, so only the added
          // lines are drawn.
          emptyList()
        } else {
          createHighlightedRowsOriginalLines(chunk, project, editor.safeVirtualFile())
        },
        createHighlightedRowsNewLines(chunk, project, editor.safeVirtualFile()),
        chunk,
        project,
        editor,
        withLineNumbers = true,
      ) {
        hintComponentSupplier(editor)
      }
    }
  }

  override fun createInsertionWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    newSnippets: List<CodeDisplaySnippet>,
  ): EditorSuggestionControl {
    // No snippets are computed here; the caller supplies the highlighted new text, and only the
    // chunk's range marker is used.
    return InsertionInSingleLineControl(project, editor, chunk.rangeMarker, newSnippets)
  }

  override fun createAggregate(
    childSuggestions: List<EditorSuggestionControl>
  ): EditorSuggestionControl = AggregateEditorSuggestionControl(project, childSuggestions)

  override fun createDeletionWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl {
    // A deletion needs no snippets; the range marker alone locates the text.
    return DeletionWithinSingleLineControl.create(chunk.rangeMarker, project, editor)
  }

  override fun createReplacementWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl {
    // Filter to include only "new" text snippets for rendering the replacement.
    val newTextSnippets =
      createHighlightedSnippetsForSingleLineChunk(chunk, project, editor.safeVirtualFile()).filter {
        // Keeps only snippets styled as new, so text that is not new is left out of the rendered
        // replacement.
        it.diffStyle === DiffStyle.New
      }
    return ReplacementWithinSingleLineControl.create(
      chunk.rangeMarker,
      project,
      editor,
      newTextSnippets,
    )
  }

  // Uses the editor's own file, else the document's file; requireNotNull throws
  // IllegalArgumentException if both are null.
  private fun Editor.safeVirtualFile(): VirtualFile =
    requireNotNull(virtualFile ?: FileDocumentManager.getInstance().getFile(document))
}
