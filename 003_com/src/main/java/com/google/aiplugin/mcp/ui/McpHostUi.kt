/*
 * Supplies theme-aware colors and a border width for the MCP settings panel as composable getters,
 * so they must be read inside composition. Each color passes rememberColor a key plus two
 * palette-key and fallback-color pairs. The border width is read from the IDE theme and defaults
 * to 1 dp when the theme does not set it.
 */
package com.google.aiplugin.mcp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.android.tools.adtui.compose.rememberColor
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * MCP Host UI colors and dimensions using Jewel theme colors.
 *
 * Uses [rememberColor] from adtui-compose which provides Jewel integration hooks for IntelliJ IDE
 * theming.
 */
object McpHostUi {

  object Settings {

    /** Colors for the MCP Settings panel. */
    val dividerAndBorderColor: Color
      /**
       * The literal exceeds Int range, so toInt keeps the same 32 ARGB bits for the Int
       * constructor.
       */
      @Composable
      get() =
        rememberColor(
          "McpSettings.divider",
          "ColorPalette.Gray3",
          Color(0xFF393B40.toInt()),
          "ColorPalette.Gray11",
          Color(0xFFDFE1E5.toInt())
        )

    val installButtonBackground: Color
      @Composable
      get() =
        rememberColor(
          "McpSettings.installButtonBackground",
          "ColorPalette.Green7",
          Color(0xFF436946),
          "ColorPalette.Green5",
          Color(0xFF5D9656)
        )

    val verifiedBadgeBackground: Color
      @Composable
      get() =
        rememberColor(
          "McpSettings.verifiedBadgeBackground",
          "ColorPalette.Green8",
          Color(0xFF2E7D32),
          "ColorPalette.Green8",
          Color(0xFF2E7D32)
        )

    object JsonTextArea {
      val borderWidth: Dp
        @Composable
        get() {
          val theme = JewelTheme.name
          // Keyed on the theme name, so the lookup reruns only after a theme switch.
          return remember(theme) {
            val borderWidthInt = retrieveIntAsDpOrUnspecified("JsonTextArea.borderWidth")
            // An undefined key yields an unspecified Dp, so the 1 dp fallback is used.
            if (borderWidthInt.isSpecified) borderWidthInt else 1.dp
          }
        }

      val background: Color
        @Composable
        get() =
          rememberColor(
            "McpJsonTextArea.background",
            "ColorPalette.Gray1",
            Color(0xFF1E1F22.toInt()),
            "ColorPalette.Gray14",
            Color(0xFFFFFFFF.toInt())
          )
    }
  }
}
