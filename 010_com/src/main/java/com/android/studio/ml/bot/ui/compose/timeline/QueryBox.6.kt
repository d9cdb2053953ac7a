package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

/**
 * Stop-button style: default Jewel button with custom background and border colors, and a minimum
 * width narrowed to 40.dp. The height comes from the default.
 */
@Composable
private fun rememberStopButtonStyle(): ButtonStyle {
  val defaultStyle = JewelTheme.defaultButtonStyle
  val stopButtonBg = StudioBotComposeUi.Timeline.QueryBox.StopButton.background
  val stopButtonBgHovered = StudioBotComposeUi.Timeline.QueryBox.StopButton.backgroundHovered
  val stopButtonBorder = StudioBotComposeUi.Timeline.QueryBox.StopButton.border

  // Keyed on the theme style and all three stop-button colors, so a theme switch rebuilds the
  // style instead of keeping stale colors.
  return remember(defaultStyle, stopButtonBg, stopButtonBgHovered, stopButtonBorder) {
    // Focused and pressed reuse the hovered background, so every interactive state looks the same.
    // Only disabled falls back to the default style's colors.
    ButtonStyle(
      colors =
        ButtonColors(
          // Normal
          background = SolidColor(stopButtonBg),
          content = defaultStyle.colors.content,
          border = SolidColor(stopButtonBorder),
          // Focused
          backgroundFocused = SolidColor(stopButtonBgHovered),
          contentFocused = defaultStyle.colors.contentFocused,
          borderFocused = SolidColor(stopButtonBorder),
          // Hovered
          backgroundHovered = SolidColor(stopButtonBgHovered),
          contentHovered = defaultStyle.colors.contentHovered,
          borderHovered = SolidColor(stopButtonBorder),
          // Pressed
          backgroundPressed = SolidColor(stopButtonBgHovered),
          contentPressed = defaultStyle.colors.contentPressed,
          borderPressed = SolidColor(stopButtonBorder),
          // Disabled
          backgroundDisabled = defaultStyle.colors.borderDisabled,
          contentDisabled = defaultStyle.colors.contentDisabled,
          borderDisabled = defaultStyle.colors.borderDisabled,
        ),
      metrics =
        ButtonMetrics(
          cornerSize = defaultStyle.metrics.cornerSize,
          padding = defaultStyle.metrics.padding,
          minSize = defaultStyle.metrics.minSize.copy(width = 40.dp),
          borderWidth = defaultStyle.metrics.borderWidth,
          focusOutlineExpand = defaultStyle.metrics.focusOutlineExpand,
        ),
      focusOutlineAlignment = defaultStyle.focusOutlineAlignment,
    )
  }
}

/**
 * Same 40.dp minimum width as the stop button, so both share a minimum width. Colors are left at
 * the default.
 */
@Composable
private fun rememberSendButtonStyle(): ButtonStyle {
  val defaultStyle = JewelTheme.defaultButtonStyle

  // Keyed only on the default style, since no other value feeds this style.
  return remember(defaultStyle) {
    ButtonStyle(
      colors = defaultStyle.colors,
      metrics =
        ButtonMetrics(
          cornerSize = defaultStyle.metrics.cornerSize,
          padding = defaultStyle.metrics.padding,
          minSize = defaultStyle.metrics.minSize.copy(width = 40.dp),
          borderWidth = defaultStyle.metrics.borderWidth,
          focusOutlineExpand = defaultStyle.metrics.focusOutlineExpand,
        ),
      focusOutlineAlignment = defaultStyle.focusOutlineAlignment,
    )
  }
}
