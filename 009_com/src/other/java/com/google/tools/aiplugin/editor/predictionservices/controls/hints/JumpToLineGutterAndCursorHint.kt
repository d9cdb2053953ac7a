/*
 * Marks a target offset with two visuals carried by one range highlighter: a thin colored vertical
 * bar at the offset, and a right-aligned gutter arrow whose click runs
 * NextEditPredictionProceedAction. The highlighter is added at construction. It is removed in
 * dispose, which Disposer calls when the parent disposable is disposed.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.hints

import com.google.tools.aiplugin.editor.predictionservices.actions.NextEditPredictionProceedAction
import com.google.tools.aiplugin.editor.predictionservices.controls.colors.PredictionColors
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Disposer
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.IconUtilCompat
import java.awt.Color
import java.awt.Graphics
import javax.swing.Icon

/** Hint for the Proceed Action, showing the reminder and the line. */
internal class JumpToLineGutterAndCursorHint(
  parentDisposable: Disposable,
  private val editor: Editor,
  offset: Int,
) : Disposable {
  /**
   * Paints a bar two scaled pixels wide and one line high at the screen position of the
   * highlighter's start, drawn like a cursor.
   */
  private class HighlighterRenderer : CustomHighlighterRenderer {
    override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
      val logicalPosition = editor.offsetToLogicalPosition(highlighter.startOffset)
      val position = editor.logicalPositionToXY(logicalPosition)

      val width = JBUIScale.scale(2)
      g.color = PredictionColors.moveHintColor
      g.fillRect(position.x, position.y, width, editor.lineHeight)
    }
  }

  private class IconRenderer : GutterIconRenderer() {
    private val clickAction = NextEditPredictionProceedAction()

    /**
     * GutterIconRenderer requires equals and hashCode; identity semantics keep every renderer
     * instance distinct from the others.
     */
    override fun equals(other: Any?) = other === this

    override fun hashCode() = System.identityHashCode(this)

    override fun getClickAction() = clickAction

    override fun getIcon(): Icon = rightIcon

    override fun getAlignment() = Alignment.RIGHT
  }

  companion object {
    private const val ICON_PADDING = 4

    /**
     * Shared by all instances: the arrow is recolored white and placed on the hint color with
     * ICON_PADDING around it.
     */
    private val rightIcon =
      IconWithBackground(
        IconUtilCompat.colorize(AllIcons.General.ArrowRight, Color.WHITE, false, false),
        PredictionColors.moveHintColor,
        ICON_PADDING,
      )
  }

  /**
   * A zero-length EXACT_RANGE highlighter with no text attributes; it exists only to carry the
   * custom renderer and the gutter renderer.
   */
  private val rangeHighlighter: RangeHighlighter =
    editor.markupModel
      .addRangeHighlighter(
        offset,
        offset,
        5000,
        null,
        HighlighterTargetArea.EXACT_RANGE,
      )
      .apply {
        customRenderer = HighlighterRenderer()
        gutterIconRenderer = IconRenderer()
      }

  init {
    // Registering with the parent makes dispose run when the parent is disposed, which removes the
    // highlighter from the markup model.
    Disposer.register(parentDisposable, this)
  }

  override fun dispose() {
    editor.markupModel.removeHighlighter(rangeHighlighter)
  }
}
