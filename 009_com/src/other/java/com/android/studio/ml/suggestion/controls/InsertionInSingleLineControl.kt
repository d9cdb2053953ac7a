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
import java.awt.Dimension
import java.awt.Point
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

internal class InsertionInSingleLineControl(
  project: Project,
  editor: Editor,
  private val insertedRangeMarker: RangeMarker,
  private val newTextSnippets: List<CodeDisplaySnippet>
) : BalloonBasedControl(project, editor, listOf(insertedRangeMarker)) {

  init {
    // The range must be empty: this control only shows pure insertions, and a non-empty range
    // fails here with IllegalArgumentException.
    require(insertedRangeMarker.textRange.isEmpty)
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
    val leftPadding = getLeftPadding()
    return JPanel().apply {
      layout = BoxLayout(this, BoxLayout.X_AXIS)
      add(Box.createHorizontalStrut(leftPadding))
      add(JBLabel(SmlIcons.DownRightArrow))
      newTextSnippets.forEach { add(CodeSnippetLabel(it, insertedTextBackgroundKey, editor)) }
    }
  }

  override fun calculateBalloonPosition(content: JComponent): RelativePoint {
    // The upper left corner of where the inserted text would start
    val upperLeftInsertionPoint = editor.offsetToXY(insertedRangeMarker.textRange.startOffset)
    // The popup is placed one line below the insertion point
    val upperLeftPoint =
      Point(upperLeftInsertionPoint.x - getLeftPadding(), upperLeftInsertionPoint.y + editor.lineHeight)

    // Center of the content when its top-left corner sits at upperLeftPoint, one line below the
    // insertion.
    val displayPoint =
      Point(upperLeftPoint.x + content.width / 2, upperLeftPoint.y + content.height / 2) // Where we show the popup
    return RelativePoint(editor.contentComponent, displayPoint)
  }

  override fun isWithinEditorViewport(): Boolean {
    // The upper left corner of where the inserted text would start
    val point = editor.offsetToXY(insertedRangeMarker.startOffset)
    val topLeftPoint = point

    // The area that the control occupies
    val size = getSizeForIsVisible()
    // The extra lineHeight is included because the popup is drawn one line below the insertion
    // point.
    val bottomRightPoint =
      Point(topLeftPoint.x + size.width, topLeftPoint.y + size.height + editor.lineHeight)
    val visibleArea = this.editor.visibleAreaWithoutStickyLines()

    return visibleArea.contains(topLeftPoint) && visibleArea.contains(bottomRightPoint)
  }

  private fun getSizeForIsVisible(): Dimension {
    val contentSize = this.getContentSize()
    if (contentSize != null) {
      return contentSize
    }
    // Used before the content has been measured: a scaled 16 px allowance, plus the padding, plus
    // the character-count estimate.
    val width = JBUIScale.scale(16) + getLeftPadding() + estimatedNewTextWidth
    val height = editor.lineHeight
    return Dimension(width, height)
  }

  /** The width of the character before the insertion point, or 0 if it is on another line */
  private fun getLeftPadding(): Int {
    // Compute the position of the left end of the inserted range.
    // This will avoid setting a negative position.
    val insertionOffset = insertedRangeMarker.textRange.startOffset
    val firstCharPoint: Point = editor.offsetToXY(insertionOffset)
    val prevCharPoint: Point = editor.offsetToXY((insertionOffset - 1).coerceAtLeast(0))
    // Same y means the previous character is on this line. For example, previous at x=40 and
    // insertion at x=48 gives 8. At offset 0 both points coincide, so the result is 0.
    return if (prevCharPoint.y == firstCharPoint.y) firstCharPoint.x - prevCharPoint.x else 0
  }

  private val estimatedNewTextWidth: Int by lazy {
    // The estimated width of the new text inferred from its character count
    val charWidth = estimateCharacterWidth()
    // For example, a char width of 7 and snippets totalling 10 characters give 70.
    charWidth * newTextSnippets.sumOf { it.text.length }
  }

  companion object {
    private val insertedTextBackgroundKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_INSERTED_TEXT")

    private val popupBorderKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_POPUP_BORDER")
  }
}
