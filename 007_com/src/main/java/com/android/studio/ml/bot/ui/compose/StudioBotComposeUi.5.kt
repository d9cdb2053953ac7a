package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

object StudioBotComposeUi {

  // The nested Timeline objects hold the themed padding, corner, border and colour
  // values for the bot response, user question and empty-state views.
  object Timeline {
    object History {
      object Message {
        object BotResponse {
          object CodeChunk {
            val padding
              /**
               * Keyed on the theme name so the value is looked up once per theme and looked up
               * again when the user switches themes. It is not refetched on every recomposition.
               */
              @Composable
              @JvmName("getPadding")
              get() =
                remember(JewelTheme.name) {
                  // Uses 6dp horizontal and 4dp vertical padding when the theme does not define
                  // this key.
                  retrieveInsetsAsPaddingValues(
                    "Timeline.Message.BotResponse.CodeChunk.padding",
                    PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                  )
                }

            val cornerSize
              @Composable
              @JvmName("getCornerSize")
              get() =
                remember(JewelTheme.name) {
                  retrieveArcAsCornerSizeOrDefault(
                    key = "Timeline.Message.BotResponse.CodeChunk.cornerRadius",
                    default = CornerSize(size = 6.dp),
                  )
                }

            /**
             * Each variant has its own palette fallback key and hard-coded default, so dark and
             * light themes resolve independently.
             */
            val borderColor
              @Composable
              @JvmName("getBorderColor")
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.CodeChunk.borderColor",
                  darkFallbackKey = "ColorPalette.Gray5",
                  darkDefault = Color(0xff4e5157),
                  lightFallbackKey = "ColorPalette.Gray9",
                  lightDefault = Color(0xffc9ccd6),
                )

            val borderWidth
              @Composable
              @JvmName("getBorderWidth")
              get() =
                remember(JewelTheme.name) {
                  // The lookup yields Dp.Unspecified when the key is absent or not an int, and
                  // takeOrElse then substitutes 1dp.
                  retrieveIntAsDpOrUnspecified(
                      "Timeline.Message.BotResponse.CodeChunk.borderWidth"
                    )
                    .takeOrElse { 1.dp }
                }

            val backgroundColor
              @Composable
              @JvmName("getBackgroundColor")
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.CodeChunk.backgroundColor",
                  darkFallbackKey = "ColorPalette.Gray1",
                  darkDefault = Color(0xff1e1f22),
                  lightFallbackKey = "ColorPalette.Gray14",
                  lightDefault = Color.White,
                )
          }
        }

        object UserQuestion {
          val padding
            @Composable
            @JvmName("getPadding")
            get() =
              remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.insets",
                  PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                )
              }

          /**
           * Reads the query bar's pill colour, so the question chip matches the input pill.
           */
          val chipColor
            @Composable
            @JvmName("getChipColor")
            get() =
              rememberColor(
                key = "QueryBar.pillColor",
                darkFallbackKey = "ColorPalette.Gray4",
                darkDefault = Color(0xff43454a),
                lightFallbackKey = "ColorPalette.Gray11",
                lightDefault = Color(0xffdfe1e5),
              )

          object FloatingActionBar {
            // Uses the same key, fallbacks and defaults as the code chunk border, so both borders
            // stay identical under every theme.
            val borderColor
              @Composable
              @JvmName("getBorderColor")
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.CodeChunk.borderColor",
                  darkFallbackKey = "ColorPalette.Gray5",
                  darkDefault = Color(0xff4e5157),
                  lightFallbackKey = "ColorPalette.Gray9",
                  lightDefault = Color(0xffc9ccd6),
                )

            val borderWidth
              @Composable
              @JvmName("getBorderWidth")
              get() =
                remember(JewelTheme.name) {
                  // Takes its width from the banner border key rather than the code chunk key,
                  // falling back to 1dp.
                  retrieveIntAsDpOrUnspecified("Banner.borderWidth").takeOrElse { 1.dp }
                }
          }
        }
      }
    }

    object EmptyState {
      val blurbSamplesGapHeight
        @Composable
        @JvmName("getBlurbSamplesGapHeight")
        get() =
          remember(JewelTheme.name) {
            // Falls back to a 16dp gap when the theme leaves this unset.
            retrieveIntAsDpOrUnspecified("Timeline.EmptyState.blurbSamplesGapHeight")
              .takeOrElse { 16.dp }
          }
    }
  }
}
