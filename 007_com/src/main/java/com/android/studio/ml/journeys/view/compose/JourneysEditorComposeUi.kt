/*
 * Groups the Journeys Editor's UI constants: placeholder strings for its title, description and
 * action inputs, and colors for action cards and the add text. Each color is a @Composable getter
 * with no backing field, so every read calls rememberColor again and can only happen inside
 * composition.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.android.tools.adtui.compose.rememberColor

/**
 * This class holds unique UI values across Jewel Journeys Editor to be used in Composable functions.
 */
object JourneysEditorComposeUi {
  /** Holds place holder text for the Journeys Editor composable functions. */
  internal object PlaceHolderText {
    const val TITLE = "Name the journey"
    const val DESCRIPTION = "Add a description"
    /**
     * The escaped quotes keep the two sample phrases quoted in the shown placeholder.
     */
    const val ACTION = "Write an action or assertion such as \"tap on.. \" or \"verify that ...\""
  }

  /**
   * Colors for an action card: its background, its resting border and its focused border.
   */
  internal object ActionCard {
    internal val background
      /**
       * Each call passes a key name, then two palette names, each followed by its own literal
       * color.
       */
      @Composable @JvmName("getBackground") get() = rememberColor(
        "ActionCard.background",
        "ColorPalette.Gray1",
        Color(0xFF1E1F22.toInt()),
        "ColorPalette.Gray14",
        Color(0xFFFFFFFF.toInt()),
      )

    internal val border
      @Composable @JvmName("getBorder") get() = rememberColor(
        "ActionCard.border",
        "ColorPalette.Gray5",
        Color(0xFF4E5157.toInt()),
        "ColorPalette.Gray11",
        Color(0xFFDFE1E5.toInt()),
      )

    internal val borderFocus
      /**
       * Both palette names are paired with the same literal color, 0xFF3574F0.
       */
      @Composable @JvmName("getBorderFocus") get() = rememberColor(
        "ActionCard.borderFocus",
        "ColorPalette.Blue6",
        Color(0xFF3574F0.toInt()),
        "ColorPalette.Blue4",
        Color(0xFF3574F0.toInt()),
      )
  }

  internal object AddText {
    internal val color
      @Composable @JvmName("getColor") get() = rememberColor(
        "AddText.color",
        "ColorPalette.Blue9",
        Color(0xFF6B9BFA.toInt()),
        "ColorPalette.Blue2",
        Color(0xFF315FBD.toInt()),
      )
  }
}
