/*
 * Shows a code replacement suggestion as a horizontal row of diff-styled snippet labels placed
 * inline after the original code, which is folded away. The companion's create checks that the
 * editor shows the chunk's document and that an inline component alignment is available before
 * building the control. On doShow, doFold folds the original range, and a component inlay is added
 * at the end of that fold. If either the fold or the inlay fails, the control disposes itself and
 * reports failure. The hint is placed at the end of the range's first line.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.ComponentInlayAlignmentCompat
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.IdeBorderFactory
import com.intellij.util.ui.JBUI
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * [EditorSuggestionControl] showing a code replacement as a component inlay at the end of the
 * folded original code.
 */
internal class InlineReplacementSuggestionControl
private constructor(
  project: Project,
  editor: Editor,
  private val snippets: List<CodeDisplaySnippet>,
  anchoredDiffChunk: AnchoredDiffChunk,
  private val componentInlayAlignment: ComponentInlayAlignment,
) : EditorSuggestionControlBase(project, editor, listOf(anchoredDiffChunk.rangeMarker)) {

  fun getTabToInsertOffset(): Int {
    val rangeMarker = rangeMarkers.single()
    val document = rangeMarker.document
    val firstLine = document.getLineNumber(rangeMarker.textRange.startOffset)
    return document.getLineEndOffset(firstLine)
  }

  // Runs inside a read action and is true when any marker lies in the visible area, not counting
  // the sticky lines at the top.
  override fun isWithinEditorViewport() = runReadAction {
    val visibleArea = visibleAreaWithoutStickyLines(editor)
    rangeMarkers.any { visibleArea.contains(it) }
  }

  override fun canShowWithoutMovingCode() = false

  // The offset is passed as a lambda, so it is computed from the marker's position when the hint
  // is shown rather than when this method runs.
  override fun getHintKind(): HintKind =
    ShowHintAtOffset(offsetToShowAt = { getTabToInsertOffset() })

  override fun doShow(): Boolean {
    val folds = doFold()
    // A null result from doFold means nothing was folded. The control then disposes itself, and
    // false tells the caller it was not shown.
    if (folds == null) {
      Disposer.dispose(this)
      return false
    }

    // The control is built from one chunk with one marker, so a fold count other than one throws
    // an IllegalStateException.
    check(folds.size == 1) {
      "Should have exactly one AnchoredDiffChunk associated with InlineReplacementSuggestionControl!"
    }

    val foldedTextRange = folds.single()
    val offsetToShowAt = foldedTextRange.endOffset

    // The inlay's offset is the end of the folded text, so it must stay visible while that text is
    // folded.
    val componentInlayProperties = InlayProperties().showWhenFolded(true)
    val componentInlay =
      editor.addComponentInlay(
        offsetToShowAt,
        componentInlayProperties,
        createDiffComponent(editor, snippets),
        componentInlayAlignment,
      )

    if (componentInlay == null) {
      Disposer.dispose(this)
      return false
    }

    // Registering the inlay under this control removes it when the control is disposed.
    Disposer.register(this, componentInlay)
    return true
  }

  companion object {

    private val oldTextAttributesKey =
      TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")
    private val newTextAttributesKey =
      TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")

    internal fun create(
      snippets: List<CodeDisplaySnippet>,
      anchoredChunk: AnchoredDiffChunk,
      project: Project,
      editor: Editor,
    ): EditorSuggestionControl? {
      // Throws IllegalArgumentException when the editor shows a different document from the
      // chunk's marker.
      require(editor.document == anchoredChunk.rangeMarker.document)

      // Without the inline component alignment no control is created.
      val componentInlayAlignment = ComponentInlayAlignmentCompat.INLINE_COMPONENT ?: return null

      return InlineReplacementSuggestionControl(
        project = project,
        editor = editor,
        snippets = snippets,
        anchoredDiffChunk = anchoredChunk,
        componentInlayAlignment = componentInlayAlignment,
      )
    }

    private fun createDiffComponent(
      editor: Editor,
      snippets: List<CodeDisplaySnippet>,
    ): JComponent =
      JPanel().apply {
        // Snippets are laid out left to right inside a rounded border with radius 6 and width 1,
        // both scaled.
        layout = BoxLayout(this, BoxLayout.X_AXIS)

        val roundedBorder =
          IdeBorderFactory.createRoundedBorder(
            JBUI.scale(6),
            JBUI.scale(1),
          )
        roundedBorder.setColor(JBUI.CurrentTheme.Editor.BORDER_COLOR)
        border = roundedBorder

        val labels = snippets.map { it ->
          CodeSnippetLabel(it, backgroundColorKey(it), editor)
        }

        adjustLabelBorders(labels, snippets)

        labels.forEach { add(it) }
      }

    /**
     * Labels are built from snippets with map, so both lists have the same size and index. Each
     * step wraps the border built so far. For styles Original, Original, New, only index 2 gets a
     * left padding and a separator line, and index 1 gets a right padding.
     */
    private fun adjustLabelBorders(
      labels: List<CodeSnippetLabel>,
      snippets: List<CodeDisplaySnippet>,
    ) {
      labels.forEachIndexed { index, label ->
        if (index == 0) {
          label.border = JBUI.Borders.compound(
            JBUI.Borders.emptyLeft(JBUI.scale(1)),
            label.border,
          )
        }

        if (index == snippets.size - 1) {
          label.border = JBUI.Borders.compound(
            JBUI.Borders.emptyRight(JBUI.scale(1)),
            label.border,
          )
        }

        if (
          index > 0 &&
          snippets[index - 1].diffStyle != snippets[index].diffStyle
        ) {
          val lastLabel = labels[index - 1]

          lastLabel.border = JBUI.Borders.compound(
            JBUI.Borders.emptyRight(JBUI.scale(1)),
            lastLabel.border,
          )
          label.border = JBUI.Borders.compound(
            JBUI.Borders.emptyLeft(JBUI.scale(1)),
            label.border,
          )
          label.border = JBUI.Borders.compound(
            JBUI.Borders.customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 0, JBUI.scale(1), 0, 0),
            label.border,
          )
        }
      }
    }

    /**
     * Original snippets take the DIFF_CONFLICT attributes and New snippets take DIFF_INSERTED.
     * None yields null, which is passed to CodeSnippetLabel as the background key.
     */
    private fun backgroundColorKey(snippet: CodeDisplaySnippet): TextAttributesKey? =
      when (snippet.diffStyle) {
        DiffStyle.None -> null
        DiffStyle.Original -> oldTextAttributesKey
        DiffStyle.New -> newTextAttributesKey
      }
  }
}
