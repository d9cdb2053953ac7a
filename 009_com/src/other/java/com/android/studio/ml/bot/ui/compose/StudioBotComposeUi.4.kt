/*
 * Supplies Compose style values for tool blocks and code chunks in bot responses shown in the
 * timeline history. Every value is a @Composable getter, so it can only be read during
 * composition. Sizes and padding are read inside remember blocks keyed on JewelTheme.name, so they
 * are re-read only when the theme name changes. Colors go through rememberColor with a theme key
 * plus separate dark and light fallback keys and colors. The nested objects only group the values
 * and hold no state.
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

// Style values are looked up by theme key, cached per theme name, and fall back to the
// given defaults when the theme has no entry for the key.
object StudioBotComposeUi {
  /**
   * Key strings begin with Timeline.Message.BotResponse and leave out the History level, so the
   * nesting of these objects does not decide which theme entries are read.
   */
  object Timeline {

    object History {
      object Message {
        object BotResponse {
          object Tool {

            /**
             * The dark and light fallback pairs are both passed in, and rememberColor chooses
             * between them.
             */
            @get:Composable
            val foregroundColor: Color get() = rememberColor(
              key = "Timeline.Message.BotResponse.Tool.foregroundColor",
              darkFallbackKey = "ColorPalette.Gray9",
              darkFallback = Color(0xFF9DA0A8.toInt()),
              lightFallbackKey = "ColorPalette.Gray6",
              lightFallback = Color(0xFF6C707E.toInt()),
            )

            //This is colour of border for tool code
            @get:Composable
            val borderColor: Color get() = rememberColor(
              key = "Timeline.Message.BotResponse.Tool.borderColor",
              darkFallbackKey = "ColorPalette.Gray5",
              darkFallback = Color(0xFF4E5157.toInt()),
              lightFallbackKey = "ColorPalette.Gray9",
              lightFallback = Color(0xFFC9CCD6.toInt()),
            )

            /**
             * When the key is missing, retrieveIntAsDpOrUnspecified gives Dp.Unspecified and
             * takeOrElse puts 6.dp in its place.
             */
            @get:Composable
            val cornerSize: Dp
              get() = remember(JewelTheme.name) {
                // The block runs again only when JewelTheme.name changes, so a theme that keeps
                // its name but changes this entry still yields the cached Dp.
                retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.Tool.cornerSize").takeOrElse { 6.dp }
              }

            /**
             * Defaults to 1.dp when the key is absent, through the same
             * Unspecified-then-takeOrElse path as cornerSize.
             */
            @get:Composable
            val borderWidth: Dp
              get() = remember(JewelTheme.name) {
                retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.Tool.borderWidth").takeOrElse { 1.dp }
              }

            /**
             * The three diff colors use Green, Red and Blue palette keys, with index 8 for the
             * dark fallback and index 4 for the light fallback.
             */
            @get:Composable
            val diffPlus: Color get() = rememberColor(
              key = "Timeline.Message.BotResponse.Tool.diffPlus",
              darkFallbackKey = "ColorPalette.Green8",
              darkFallback = Color(0xFF73BD79.toInt()),
              lightFallbackKey = "ColorPalette.Green4",
              lightFallback = Color(0xFF208A3C.toInt()),
            )

            @get:Composable
            val diffMinus: Color get() = rememberColor(
              key = "Timeline.Message.BotResponse.Tool.diffMinus",
              darkFallbackKey = "ColorPalette.Red8",
              darkFallback = Color(0xFFE37774.toInt()),
              lightFallbackKey = "ColorPalette.Red4",
              lightFallback = Color(0xFFDB3B4B.toInt()),
            )

            @get:Composable
            val diffModified: Color get() = rememberColor(
              key = "Timeline.Message.BotResponse.Tool.diffModified",
              darkFallbackKey = "ColorPalette.Blue8",
              darkFallback = Color(0xFF548AF7.toInt()),
              lightFallbackKey = "ColorPalette.Blue4",
              lightFallback = Color(0xFF3574F0.toInt()),
            )
          }

          object CodeChunk {

            /**
             * If the theme has no insets under this key, the default is 6.dp left and right and
             * 4.dp top and bottom.
             */
            @get:Composable
            val padding: PaddingValues
              get() = remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  key = "Timeline.Message.BotResponse.CodeChunk.padding",
                  default = PaddingValues(
                    horizontal = 6.dp,
                    vertical = 4.dp,
                  ),
                )
              }

            /**
             * Unlike Tool.cornerSize, this returns a CornerSize, not a Dp, and reads a key ending
             * in cornerRadius, so the two cannot be swapped at call sites.
             */
            @get:Composable
            val cornerSize: CornerSize
              get() = remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault(
                  key = "Timeline.Message.BotResponse.CodeChunk.cornerRadius",
                  default = CornerSize(6.dp),
                )
              }

            /**
             * Uses the same fallback keys and colors as Tool.borderColor but its own theme key, so
             * a theme can style the two borders differently.
             */
            @get:Composable
            val borderColor: Color get() = rememberColor(
              key = "Timeline.Message.BotResponse.CodeChunk.borderColor",
              darkFallbackKey = "ColorPalette.Gray5",
              darkFallback = Color(0xFF4E5157.toInt()),
              lightFallbackKey = "ColorPalette.Gray9",
              lightFallback = Color(0xFFC9CCD6.toInt()),
            )

            /**
             * Falls back to 1.dp when the key is absent, matching Tool.borderWidth.
             */
            @get:Composable
            val borderWidth: Dp
              get() = remember(JewelTheme.name) {
                retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.CodeChunk.borderWidth").takeOrElse { 1.dp }
              }

            /**
             * The dark fallback uses Gray1 and the light fallback uses Gray14, the two ends of the
             * gray palette keys used in this object.
             */
            @get:Composable
            val backgroundColor: Color get() = rememberColor(
              key = "Timeline.Message.BotResponse.CodeChunk.backgroundColor",
              darkFallbackKey = "ColorPalette.Gray1",
              darkFallback = Color(0xFF1E1F22.toInt()),
              lightFallbackKey = "ColorPalette.Gray14",
              lightFallback = Color(0xFFFFFFFF.toInt()),
            )
          }
        }
      }
    }
  }
}
