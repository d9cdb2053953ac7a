/*
 * Supplies the sizes, paddings and colors for the Studio Bot timeline's query box and for the
 * empty state's sample agent query. It reads them from IDE theme keys through Jewel bridge helpers
 * and falls back to hard-coded values. Each composable getter wraps its lookup in remember keyed
 * on JewelTheme.name, so a lookup reruns only when the theme name changes. The two color functions
 * pick a key from the ButtonState flags and a light or dark fallback from isDark, and return the
 * result as State<Color>.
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

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

internal object StudioBotComposeUi {
  internal object Timeline {
    object QueryBox {
      /**
       * The padding of the box that contains the text area and the controls.
       */
      val padding: PaddingValues
        /**
         * Without the JewelTheme.name key, a theme switch would keep the insets computed under the
         * previous theme.
         */
        @Composable
        get() =
          remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              key = "QueryBar.insets",
              fallback = PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 6.dp),
            )
          }

      /**
       * The minimum height of the text area that the user types their query in.
       */
      val minTextAreaHeight: Dp
        @Composable
        get() = remember(JewelTheme.name) { minTextAreaHeight() }

      /**
       * Plain, non-composable form of the lookup, so tests can call it outside composition;
       * takeOrElse turns an unspecified Dp (key not set) into 50.dp.
       */
      @VisibleForTesting
      internal fun minTextAreaHeight(): Dp =
        retrieveIntAsDpOrUnspecified(key = "QueryBar.minTextAreaHeight").takeOrElse { 50.dp }

      /**
       * The max height of the text area that the user types their query in.
       */
      val maxTextAreaHeight: Dp
        @Composable
        get() = remember(JewelTheme.name) { maxTextAreaHeight() }

      /**
       * Same pattern as the minimum: with neither key set, the defaults give a 50.dp to 200.dp
       * range.
       */
      @VisibleForTesting
      internal fun maxTextAreaHeight(): Dp =
        retrieveIntAsDpOrUnspecified(key = "QueryBar.maxTextAreaHeight").takeOrElse { 200.dp }

      /**
       * The width of the border around the query bar.
       */
      val borderWidth: Dp
        /**
         * Unlike the text area heights, this lookup has no separate testable function; an
         * unspecified result becomes 1.dp.
         */
        @Composable
        get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified(key = "QueryBar.borderWidth").takeOrElse { 1.dp }
        }
    }

    internal object EmptyState {
      object SampleAgentQuery {
        val cornerSize: CornerSize
          @Composable
          get() =
            remember(JewelTheme.name) {
              // Reads the corner radius stored under this key; CornerSize(6.dp) is passed as the
              // fallback.
              retrieveArcAsCornerSizeOrDefault(
                key = "Timeline.LinkLabel.AgentMode.cornerRadius",
                fallback = CornerSize(6.dp),
              )
            }

        val padding: PaddingValues
          @Composable
          get() =
            remember(JewelTheme.name) {
              retrieveInsetsAsPaddingValues(
                key = "Timeline.LinkLabel.AgentMode.insets",
                fallback = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
              )
            }

        val borderWidth: Dp
          @Composable
          get() =
            remember(JewelTheme.name) {
              retrieveIntAsDpOrUnspecified(key = "Timeline.LinkLabel.AgentMode.borderWidth")
                .takeOrElse { 1.dp }
            }

        /**
         * isDark is not a remember key, so a different isDark alone does not recompute the color;
         * only a new buttonState or theme name does. Each recompute wraps the chosen color in a
         * fresh mutableStateOf.
         */
        @Composable
        fun backgroundFor(buttonState: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
          remember(buttonState, JewelTheme.name) {
            mutableStateOf(
              when {
                // Branch order sets priority: a disabled button that is also hovered gets the
                // disabled color, and a button that is both pressed and hovered gets the pressed
                // color.
                !buttonState.isEnabled ->
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.backgroundDisabled",
                    fallbackKey = if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                    fallback = if (isDark) Color(0xff4e5157) else Color(0xffebecf0),
                  )
                // Each branch passes retrieveColor a primary key, a palette fallback key and a
                // fixed fallback color, with the last two chosen by isDark.
                buttonState.isPressed ->
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.backgroundPressed",
                    fallbackKey = if (isDark) "ColorPalette.Purple3" else "ColorPalette.Purple8",
                    fallback = if (isDark) Color(0xff433358) else Color(0xffefe5ff),
                  )
                buttonState.isHovered ->
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.backgroundHovered",
                    fallbackKey = if (isDark) "ColorPalette.Purple2" else "ColorPalette.Purple9",
                    fallback = if (isDark) Color(0xff3b3147) else Color(0xfff5edff),
                  )
                else ->
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.backgroundNormal",
                    fallbackKey = if (isDark) "ColorPalette.Purple1" else "ColorPalette.Purple10",
                    fallback = if (isDark) Color(0xff2f2936) else Color(0xfffaf5ff),
                  )
              }
            )
          }

        /**
         * Also keyed on buttonState and theme name but not isDark; there is no disabled branch, so
         * the enabled flag never changes the border color.
         */
        @Composable
        fun borderFor(buttonState: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
          remember(buttonState, JewelTheme.name) {
            mutableStateOf(
              when {
                // Pressed and hovered share one border color; every other state, disabled
                // included, takes the normal border.
                buttonState.isPressed || buttonState.isHovered ->
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.borderHovered",
                    fallbackKey = if (isDark) "ColorPalette.Purple9" else "ColorPalette.Purple3",
                    fallback = if (isDark) Color(0xffb589ec) else Color(0xff7444d4),
                  )
                else ->
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.borderNormal",
                    fallbackKey = if (isDark) "ColorPalette.Purple8" else "ColorPalette.Purple4",
                    fallback = if (isDark) Color(0xffa571e6) else Color(0xff834df0),
                  )
              }
            )
          }
      }
    }
  }
}
