/*
 * Shows the initial proceed hint for one document offset. The secondary constructor turns that
 * offset into a zero-length range marker. doShow then attaches a gutter arrow with a cursor bar at
 * the marker, plus an inline shortcut hint at the end of the marker's line. Both hint objects
 * receive this control as their parent disposable, so their cleanup is tied to it.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.hints

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlBase
import com.android.studio.ml.suggestion.controls.RenderedByControl
import com.android.studio.ml.suggestion.controls.visibleAreaWithoutStickyLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project

/** Displays a hint that the user can proceed to the next prediction. */
internal class InitialProceedActionControl
private constructor(
  project: Project,
  editor: Editor,
  val rangeMarker: RangeMarker,
  val hintText: String,
) : EditorSuggestionControlBase(project, editor, listOf(rangeMarker)) {
  override val rangeMarkersToKeepUnfolded: List<RangeMarker>
    get() = emptyList()

  // A zero-length marker at moveToOffset follows document edits, so the hint stays with the same
  // text position.
  constructor(
    project: Project,
    editor: Editor,
    moveToOffset: Int,
    hintText: String,
  ) : this(project, editor, editor.document.createRangeMarker(moveToOffset, moveToOffset), hintText)

  override val hintKind: RenderedByControl = RenderedByControl

  // The control counts as within the viewport when the marker lies inside the visible area without
  // sticky lines.
  override fun isWithinEditorViewport() =
    contains(editor.visibleAreaWithoutStickyLines(), rangeMarker)

  override fun canShowWithoutMovingCode() = true

  override fun doShow(): Boolean {
    JumpToLineGutterAndCursorHint(this, editor, rangeMarker.startOffset)

    ProceedActionInlayHintControl(
      editor,
      this,
      {
        // This is recomputed on each call, so the inlay follows the marker's current line end; a
        // marker at offset 12 on a line ending at 30 yields 30.
        with(editor.document) {
          getLineEndOffset(getLineNumber(rangeMarker.startOffset))
        }
      },
      hintText,
    )

    return true
  }
}
