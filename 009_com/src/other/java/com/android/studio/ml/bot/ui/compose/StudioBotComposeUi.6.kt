/*
 * Supplies layout metrics and state-dependent colors for a clickable sample-query label in the
 * timeline's empty state. Each metric reads a theme key through the Jewel bridge and falls back to
 * a fixed value when the key is missing. Each color function picks a key from the ButtonState
 * flags, passes retrieveColor that key, a palette key chosen by isDark and a literal color, and
 * wraps the result in a State. A theme switch recomputes every value on the next composition.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

// Theme-driven style values and color states for the sample chat query link label.
// Each value is cached until the active theme changes.
internal object StudioBotComposeUi {
  internal object Timeline {
    internal object EmptyState {
      internal object SampleChatQuery {
        /**
         * This is the only member that reads an EmptyState key; the rest read LinkLabel keys.
         */
        val samplesGapHeight: Dp
          @Composable
          get() =
            remember(JewelTheme.name) {
              // An unspecified Dp, returned when the key is absent, becomes 8.dp through
              // takeOrElse.
              retrieveIntAsDpOrUnspecified("Timeline.EmptyState.samplesGapHeight")
                .takeOrElse { 8.dp }
            }

        val cornerSize: CornerSize
          /**
           * When the arc key is absent, every corner gets 4.dp.
           */
          @Composable get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.cornerRadius", CornerSize(4.dp)) }

        val borderWidth: Dp
          @Composable
          get() =
            remember(JewelTheme.name) {
              // An unspecified Dp becomes 1.dp here, following the same rule as samplesGapHeight.
              retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.borderWidth")
                .takeOrElse { 1.dp }
            }

        val padding: PaddingValues
          /**
           * When the insets key is absent, the label gets 12.dp horizontal and 8.dp vertical
           * padding.
           */
          @Composable get() = remember(JewelTheme.name) { retrieveInsetsAsPaddingValues("Timeline.LinkLabel.insets", PaddingValues(12.dp, 8.dp)) }

        /**
         * The State is created inside remember and never written again, so a new state or theme
         * name yields a fresh State object. isDark is not a remember key, so it only takes effect
         * when the block runs.
         */
        @Composable
        fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
          remember(state, JewelTheme.name) {
            when {
              // Pressed is tested before hovered, so a label that is both pressed and hovered gets
              // the pressed background.
              state.isPressed ->
                retrieveColor(
                  key = "Timeline.LinkLabel.backgroundPressed",
                  fallbackKey = if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray10",
                  fallback = Color(if (isDark) 0xFF4E5157.toInt() else 0xFFD3D5DB.toInt()),
                )

              state.isHovered ->
                retrieveColor(
                  key = "Timeline.LinkLabel.backgroundHovered",
                  fallbackKey = if (isDark) "ColorPalette.Gray4" else "ColorPalette.Gray11",
                  fallback = Color(if (isDark) 0xFF43454A.toInt() else 0xFFDFE1E5.toInt()),
                )

              else ->
                retrieveColor(
                  key = "Timeline.LinkLabel.backgroundNormal",
                  fallbackKey = if (isDark) "ColorPalette.Gray3" else "ColorPalette.Gray12",
                  fallback = Color(if (isDark) 0xFF393B40.toInt() else 0xFFEBECF0.toInt()),
                )
            }.let(::mutableStateOf)
          }


        @Composable
        fun contentFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
          remember(state, JewelTheme.name) {
            when {
              // Only the enabled flag matters here, so pressed and hovered labels keep the normal
              // foreground. The disabled palette key is the same in both themes; only the literal
              // fallback differs.
              !state.isEnabled ->
                retrieveColor(
                  key = "Timeline.LinkLabel.foregroundDisabled",
                  fallbackKey = "ColorPalette.Gray8",
                  fallback = Color(if (isDark) 0xFF868A91.toInt() else 0xFFA8ADBD.toInt()),
                )

              else ->
                retrieveColor(
                  key = "Timeline.LinkLabel.foregroundNormal",
                  fallbackKey = if (isDark) "ColorPalette.Gray12" else "ColorPalette.Gray1",
                  fallback = Color(if (isDark) 0xFFDFE1E5.toInt() else 0xFF000000.toInt()),
                )
            }.let(::mutableStateOf)
          }


        @Composable
        fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
          remember(state, JewelTheme.name) {
            when {
              // Pressed and hovered share one border color, so the order of these checks does not
              // matter.
              state.isPressed || state.isHovered ->
                retrieveColor(
                  key = "Timeline.LinkLabel.borderHovered",
                  fallbackKey = if (isDark) "ColorPalette.Gray6" else "ColorPalette.Gray8",
                  fallback = Color(if (isDark) 0xFF5A5D63.toInt() else 0xFFA8ADBD.toInt()),
                )

              else ->
                retrieveColor(
                  key = "Timeline.LinkLabel.borderNormal",
                  fallbackKey = if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray9",
                  fallback = Color(if (isDark) 0xFF4E5157.toInt() else 0xFFC9CCD6.toInt()),
                )
            }.let(::mutableStateOf)
          }
      }
    }
  }
}
