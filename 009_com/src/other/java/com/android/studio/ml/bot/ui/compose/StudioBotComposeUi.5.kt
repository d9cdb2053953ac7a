/*
 * Groups theme-backed sizes, paddings and colors for the bot's timeline UI in nested objects whose
 * path mostly mirrors the lookup keys. Each getter is composable. Sizes and insets are read from
 * the IDE's UI defaults through Jewel bridge helpers and fall back to a fixed value when the key
 * has no entry. Colors go through rememberColor with a key plus two named palette entries and
 * fallback colors. Getters share no state beyond their remembered values and may be read in any
 * order during composition.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

// Theme-dependent values are remembered per theme name so they are looked up again
// whenever the IDE theme changes.
internal object StudioBotComposeUi {

  object Timeline {

    object EmptyState

    object History {

      object Message {

        /**
         * Keys under this object use the UserQuery prefix, not UserQuestion, so renaming this
         * object must leave the key strings unchanged.
         */
        object UserQuestion {
          val cornerRadius: CornerSize
            @Composable
            get() =
              remember(JewelTheme.name) {
                val key = "Timeline.Message.UserQuery.cornerRadius"
                // If the key holds no arc value, corners fall back to a 20 dp radius.
                retrieveArcAsCornerSizeOrDefault(key, CornerSize(20.dp))
              }

          val padding: PaddingValues
            @Composable
            get() =
              remember(JewelTheme.name) {
                val key = "Timeline.Message.UserQuery.insets"
                // The fallback gives 8 dp on the left and right and 4 dp on the top and bottom.
                retrieveInsetsAsPaddingValues(key, PaddingValues(horizontal = 8.dp, vertical = 4.dp))
              }

          object FloatingActionBar {

            val borderWidth: Dp
              @Composable
              get() =
                remember(JewelTheme.name) {
                  // Reads the banner's border width key rather than a key of its own, so a theme
                  // that sets the banner border width also changes this bar's border.
                  val key = "Banner.borderWidth"
                  // A missing key yields Dp.Unspecified, which takeOrElse replaces with 1 dp; a
                  // value that is present is used as given.
                  retrieveIntAsDpOrUnspecified(key).takeOrElse { 1.dp }
                }

            val borderColor: Color
              @Composable
              get() {
                // The key is followed by two palette-entry names, each paired with a fallback
                // color.
                return rememberColor(
                  "Timeline.Message.UserQuery.FloatingActionBar.borderColor",
                  "ColorPalette.Gray5",
                  Color(0xFF4E5157),
                  "ColorPalette.Gray9",
                  Color(0xFFC9CCD6),
                )
              }

            val padding: PaddingValues
              @Composable
              get() =
                remember(JewelTheme.name) {
                  val key = "Timeline.Message.UserQuery.FloatingActionBar.insets"
                  // The fallback is an even 2 dp on all four sides.
                  retrieveInsetsAsPaddingValues(key, PaddingValues(2.dp))
                }
          }

          val editColumnPadding: PaddingValues
            @Composable
            get() =
              remember(JewelTheme.name) {
                val key = "Timeline.Message.UserQuery.edit.columnInsets"
                retrieveInsetsAsPaddingValues(
                  key,
                  PaddingValues(start = 8.dp, end = 0.dp, top = 0.dp, bottom = 0.dp)
                )
              }

          val chipColor: Color
            @Composable
            get() {
              return rememberColor(
                "QueryBar.pillColor",
                "ColorPalette.Gray4",
                Color(0xFF43454A),
                "ColorPalette.Gray11",
                Color(0xFFDFE1E5),
              )
            }

          val hoveredBackground: Color
            @Composable
            get() {
              // Uses the same palette names and fallbacks as chipColor, but through its own key,
              // so a theme can set the two apart.
              return rememberColor(
                "Timeline.Message.UserQuery.hovered.background",
                "ColorPalette.Gray4",
                Color(0xFF43454A),
                "ColorPalette.Gray11",
                Color(0xFFDFE1E5),
              )
            }
        }
      }

      object TopicLabel {

        val cornerRadius: CornerSize
          @Composable
          get() =
            remember(JewelTheme.name) {
              val key = "Timeline.TopicLabel.cornerRadius"
              // The 6 dp fallback radius is smaller than the 20 dp used for user question bubbles.
              retrieveArcAsCornerSizeOrDefault(key, CornerSize(6.dp))
            }

        val background: Color
          @Composable
          get() {
            return rememberColor(
              "Timeline.TopicLabel.background",
              "ColorPalette.Gray1",
              Color(0xFF1E1F22),
              "ColorPalette.Gray14",
              Color(0xFFFFFFFF),
            )
          }

        val borderColor: Color
          @Composable
          get() {
            return rememberColor(
              "Timeline.TopicLabel.border",
              "ColorPalette.Gray5",
              Color(0xFF4E5157),
              "ColorPalette.Gray9",
              Color(0xFFC9CCD6),
            )
          }
      }
    }
  }

}
