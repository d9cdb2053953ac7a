package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import icons.SmlIcons
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Point
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.math.max

/**
 * Built only through create(), which returns it as an EditorSuggestionControl.
 */
internal class ReplacementWithinSingleLineControl private constructor(
  project: Project,
  editor: Editor,
  private val rangeMarker: RangeMarker,
  private val newTextSnippets: List<CodeDisplaySnippet>,
) : BalloonBasedControl(project, editor, listOf(rangeMarker)) {

  private val estimatedNewTextWidth: Int by lazy {
    // The estimated width of the new text inferred from its character count
    val charWidth = estimateCharacterWidth()
    charWidth * newTextSnippets.sumOf { it.text.length }
  }

  override fun BalloonBuilder.configure(): BalloonBuilder {
    setFillColor(TRANSPARENT)
    setShowCallout(false)
    setBorderInsets(JBUI.insets(1))
    setBorderColor(popupBorderKey.defaultAttributes.foregroundColor)
    setShadow(false)
    return this
  }

  override fun createBalloonContent(): JComponent {
    val deletedRange = rangeMarker.textRange
    val startPoint = editor.offsetToXY(deletedRange.startOffset)
    val endPoint = editor.offsetToXY(deletedRange.endOffset)
    // This is the x distance between the ends of the replaced range; for example, start x=100 and
    // end x=160 give a 60 px overlay.
    val deletedWidth: Int = endPoint.x - startPoint.x

    val leftPadding = getLeftPadding()
    return JPanel().apply {
      // Transparent panels let the editor text show through everywhere except the deleted-text
      // block.
      isOpaque = false
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      add(
        JPanel().apply {
          isOpaque = false
          layout = BoxLayout(this, BoxLayout.X_AXIS)
          add(Box.createHorizontalStrut(leftPadding))
          add(
            JPanel().apply {
              // Preferred, minimum and maximum are all fixed so BoxLayout cannot stretch the
              // block, and it exactly covers the replaced text.
              preferredSize = Dimension(deletedWidth, editor.lineHeight)
              minimumSize = preferredSize
              maximumSize = preferredSize
              background = deletedTextBackgroundKey.defaultAttributes.backgroundColor
              // Uses the text cursor so hovering over the overlay matches hovering over editor
              // text.
              cursor = Cursor(Cursor.TEXT_CURSOR)
            }
          )
          // Glue takes up any extra width, keeping the overlay left-aligned when the inserted row
          // is wider.
          add(Box.createHorizontalGlue())
        }
      )
      add(
        JPanel().apply {
          layout = BoxLayout(this, BoxLayout.X_AXIS)
          add(Box.createHorizontalStrut(leftPadding))
          add(JBLabel(SmlIcons.DownRightArrow))
          newTextSnippets.forEach { add(CodeSnippetLabel(it, insertedTextBackgroundKey, editor)) }
          add(Box.createHorizontalGlue())
        }
      )
    }
  }

  /** The width of the character before the replaced text, or 0 if it is on another line */
  private fun getLeftPadding(): Int {
    // Compute the position of the left end of the replaced range.
    // This will avoid setting a negative position.
    val insertionOffset = rangeMarker.textRange.startOffset
    val firstCharPoint: Point = editor.offsetToXY(insertionOffset)
    val prevCharPoint: Point = editor.offsetToXY((insertionOffset - 1).coerceAtLeast(0))
    return if (prevCharPoint.y == firstCharPoint.y) firstCharPoint.x - prevCharPoint.x else 0
  }

  override fun calculateBalloonPosition(content: JComponent): RelativePoint {
    val upperLeftTextPoint = editor.offsetToXY(rangeMarker.textRange.startOffset)
    // Unlike an insertion, the popup starts on the replaced line itself, so the top row overlays
    // the old text.
    val upperLeftPoint = Point(upperLeftTextPoint.x - getLeftPadding(), upperLeftTextPoint.y)
    val displayPoint =
      Point(upperLeftPoint.x + content.width / 2, upperLeftPoint.y + content.height / 2) // Where we show the popup
    return RelativePoint(editor.contentComponent, displayPoint)
  }

  override fun isWithinEditorViewport(): Boolean {
    // The upper left corner of where the deleted text would start
    val point = editor.offsetToXY(rangeMarker.startOffset)
    val topLeftPoint = point

    // The area that the control occupies
    val size = getSizeForIsVisible()
    // No lineHeight is added because the size already spans both rows.
    val bottomRightPoint = Point(topLeftPoint.x + size.width, topLeftPoint.y + size.height)
    val visibleArea = this.editor.visibleAreaWithoutStickyLines()

    return visibleArea.contains(topLeftPoint) && visibleArea.contains(bottomRightPoint)
  }

  /**
   * We compute the width of the rectangle that surrounds the deleted text and the inserted text.
   * This rectangle may have parts that are overflow. This rectangle seems good enough for computing
   * the bottom right corner of the area we need to display this control.
   */
  private fun getSizeForIsVisible(): Dimension {
    val contentSize = this.getContentSize()
    if (contentSize != null) {
      return contentSize
    }
    val newTextWidth = JBUIScale.scale(16) + getLeftPadding() + estimatedNewTextWidth
    val oldTextWidth =
      editor.offsetToXY(rangeMarker.endOffset).x - editor.offsetToXY(rangeMarker.startOffset).x
    // The wider row decides. For example, new text needing 16+8+70=94 px against old text of 60 px
    // gives 94.
    val width = max(newTextWidth, oldTextWidth)
    // Two rows: the deleted overlay and the inserted text.
    val height = editor.lineHeight * 2
    return Dimension(width, height)
  }

  companion object {
    internal fun create(
      rangeMarker: RangeMarker,
      project: Project,
      editor: Editor,
      newTextSnippets: List<CodeDisplaySnippet>
    ): EditorSuggestionControl {
      return ReplacementWithinSingleLineControl(project, editor, rangeMarker, newTextSnippets)
    }

    private val deletedTextBackgroundKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_DELETED_OVERLAY_COLOR")

    private val insertedTextBackgroundKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_INSERTED_TEXT")

    private val popupBorderKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_POPUP_BORDER")
  }
}
