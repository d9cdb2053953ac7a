/*
 * Builds a horizontal Swing row for use as an inline hint. The row holds a fixed gap, then the
 * primary shortcut of NextEditPredictionProceedAction in a rounded outlined box on the lookup
 * background color, then the hint text on a transparent background. Text colors come from the
 * scheme's default inlay attributes, and the font is one point below the editor font with a floor
 * of 1. forBlockControl builds the same row with the bundled accept message.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.hints

import com.android.studio.ml.suggestion.controls.asString
import com.google.tools.aiplugin.editor.predictionservices.PredictionServicesBundle
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsUtil
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.GridLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Renders a hint for the Proceed Action. Makes sure to match the coloring style with other
 * inlay hints.
 */
internal class ProceedActionHintComponent(editor: Editor, hintText: String) : JPanel() {
  companion object {
    /**
     * Factory for callers that want the default accept text instead of supplying their own.
     */
    fun forBlockControl(editor: Editor): JComponent =
      ProceedActionHintComponent(
        editor,
        PredictionServicesBundle.message("prediction.services.hint.accept"),
      )

    /** Rounded border around the shortcut text */
    private const val ROUNDED_BORDER_ARC = 8
    private const val ROUNDED_BORDER_THICKNESS = 1

    /** Horizontal padding of the shortcut text */
    private const val SHORTCUT_TEXT_X_PADDING = 3
  }

  /**
   * Wraps text in a one-cell panel so each piece can carry its own border; a null background makes
   * the panel non-opaque instead of painting a color.
   */
  private fun getTextPanel(
    backgroundColor: Color?,
    textColor: Color,
    text: String,
    fontSize: Float,
  ): JPanel {
    val panel =
      JPanel().apply {
        layout = GridLayout(1, 1)
        if (backgroundColor != null) {
          background = backgroundColor
        } else {
          isOpaque = false
        }
      }

    panel.add(
      JLabel(text).apply {
        foreground = textColor
        // deriveFont(float) changes only the size and keeps the label's font family and style.
        font = font.deriveFont(fontSize)
      }
    )

    return panel
  }

  init {
    layout = BoxLayout(this, BoxLayout.X_AXIS)
    // The root stays transparent so only the shortcut box paints a background over the editor.
    isOpaque = false

    val colorsScheme = editor.colorsScheme
    val tabTextBackgroundColor = EditorColorsUtil.getGlobalOrDefaultColor(Lookup.LOOKUP_COLOR)
    // INLAY_DEFAULT supplies the foreground used for both texts and for the shortcut outline.
    val textAttributes = colorsScheme.getAttributes(DefaultLanguageHighlighterColors.INLAY_DEFAULT)
    // Make both font size 1 less to reduce margins.
    val fontSize = (colorsScheme.editorFontSize2D - 1).coerceAtLeast(1f)

    // Looked up by action id, so the hint reflects the user's current primary keymap binding.
    val shortcutText =
      KeymapUtil.getPrimaryShortcut("NextEditPredictionProceedAction").asString()

    // Horizontal gap before the hint
    add(Box.createHorizontalStrut(JBUIScale.scale(10)))

    // The shortcut text uses the lookup background color, like in the completion popups.
    add(
      getTextPanel(
          tabTextBackgroundColor,
          textAttributes.foregroundColor,
          shortcutText,
          fontSize,
        )
        .apply {
          // The outer rounded line is drawn in the text color, and the inner empty border pads the
          // text horizontally away from the outline; all sizes are scaled for HiDPI.
          border =
            JBUI.Borders.compound(
                IdeBorderFactory.createRoundedBorder(
                    JBUI.scale(ROUNDED_BORDER_ARC),
                    JBUI.scale(ROUNDED_BORDER_THICKNESS),
                  )
                  .apply { this.color = textAttributes.foregroundColor },
                JBUI.Borders.empty(0, JBUI.scale(SHORTCUT_TEXT_X_PADDING)),
              )
        }
    )
    // The leading space separates the hint from the shortcut box. The vertical padding equals the
    // border thickness, so both pieces line up in height.
    add(
      getTextPanel(null, textAttributes.foregroundColor, " $hintText", fontSize).apply {
        border =
          JBUI.Borders.empty(
            JBUI.scale(ROUNDED_BORDER_THICKNESS),
            0,
          ) // Pad Editor Text up and bottom
      }
    )
  }
}
