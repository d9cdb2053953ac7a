/*
 * Supplies sizes, paddings, corner radii and colours for bot message bubbles, each read from a
 * theme key with a built-in default. The nested objects follow the dotted key paths, so a getter's
 * place shows which key it reads. Every getter is composable and runs its theme lookup inside
 * remember keyed on JewelTheme.name. The lookup therefore runs once per theme and again only when
 * the theme name changes. Colours go through rememberColor, which takes a primary key, palette
 * fallback keys and a default colour for dark and for light themes.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.foundation.theme.JewelTheme

// Colours, corner radii and paddings of bot message bubbles, read from the current IDE theme
// with built-in fallbacks; values are recomputed when the theme changes.
object StudioBotComposeUi {

  object Timeline {

    object History {

      object Message {

        /**
         * Gap between consecutive chunks of one message; it can be read only inside composition.
         */
        val chunksGapHeight: Dp
          @Composable
          get() =
            remember(JewelTheme.name) {
              // Unlike the inset and arc helpers, this lookup takes no default, so the fallback is
              // applied by hand on the next line.
              val chunksGap = retrieveIntAsDpOrUnspecified(key = "Timeline.Message.chunksGap")
              // When the theme lacks the key, the value is Dp.Unspecified, isSpecified is false
              // and the gap becomes 12.dp.
              if (chunksGap.isSpecified) chunksGap else 12.dp
            }

        /**
         * Padding around the message column; the key sits under BotResponse even though the
         * property belongs to Message.
         */
        val columnPadding: PaddingValues
          @Composable
          get() =
            remember(JewelTheme.name) {
              // Used when the key is absent: 12.dp at the start and 8.dp on the other three sides.
              retrieveInsetsAsPaddingValues(
                key = "Timeline.Message.BotResponse.columnInsets",
                PaddingValues(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
              )
            }

        object BotResponse {

          /**
           * Hex literals above Int range are Long in Kotlin, so toInt() turns each into the ARGB
           * Int that the Color constructor takes.
           */
          val background: Color
            @Composable
            get() =
              rememberColor(
                key = "Timeline.Message.BotResponse.background",
                darkFallbackKey = "ColorPalette.Gray1",
                darkDefault = Color(0xFF1E1F22.toInt()),
                lightFallbackKey = "ColorPalette.Gray14",
                lightDefault = Color(0xFFFFFFFF.toInt()),
              )

          /**
           * Read as an arc from the theme, with a default of 20.dp when the key is missing.
           */
          val cornerRadius: CornerSize
            @Composable
            get() =
              remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault(
                  key = "Timeline.Message.BotResponse.cornerRadius",
                  CornerSize(20.dp),
                )
              }

          /**
           * The bottom default of 14.dp is larger than the 8.dp on the other sides.
           */
          val padding: PaddingValues
            @Composable
            get() =
              remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  key = "Timeline.Message.BotResponse.insets",
                  PaddingValues(top = 8.dp, start = 8.dp, end = 8.dp, bottom = 14.dp),
                )
              }

          object VerifiedResponse {

            /**
             * Uses palette and default colours other than the plain BotResponse background, so
             * verified bubbles stand out from it.
             */
            val background: Color
              @Composable
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.VerifiedResponse.background",
                  darkFallbackKey = "ColorPalette.Gray3",
                  darkDefault = Color(0xFF393B40.toInt()),
                  lightFallbackKey = "ColorPalette.Gray12",
                  lightDefault = Color(0xFFEBECF0.toInt()),
                )

            /**
             * Default of 8.dp, smaller than the 20.dp of the outer bot bubble.
             */
            val cornerRadius: CornerSize
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveArcAsCornerSizeOrDefault(
                    key = "Timeline.Message.BotResponse.VerifiedResponse.cornerRadius",
                    CornerSize(8.dp),
                  )
                }

            /**
             * A single PaddingValues(8.dp) applies the same inset to all four sides.
             */
            val innerPadding: PaddingValues
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveInsetsAsPaddingValues(
                    key = "Timeline.Message.BotResponse.VerifiedResponse.insets",
                    PaddingValues(8.dp),
                  )
                }
          }

          object Citations {

            /**
             * Same fallback keys and defaults as FileUsage, but it reads its own primary key, so a
             * theme can colour the two differently.
             */
            val background: Color
              @Composable
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.Citations.background",
                  darkFallbackKey = "ColorPalette.Gray2",
                  darkDefault = Color(0xFF2B2D30.toInt()),
                  lightFallbackKey = "ColorPalette.Gray13",
                  lightDefault = Color(0xFFF7F8FA.toInt()),
                )

            val cornerRadius: CornerSize
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveArcAsCornerSizeOrDefault(
                    key = "Timeline.Message.BotResponse.Citations.cornerRadius",
                    CornerSize(8.dp),
                  )
                }

            /**
             * Falls back to 8.dp on all sides when the key is absent.
             */
            val innerPadding: PaddingValues
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveInsetsAsPaddingValues(
                    key = "Timeline.Message.BotResponse.Citations.insets",
                    PaddingValues(8.dp),
                  )
                }
          }

          object FileUsage {

            /**
             * Same fallbacks as Citations; changing the defaults here does not change them there.
             */
            val background: Color
              @Composable
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.FileUsage.background",
                  darkFallbackKey = "ColorPalette.Gray2",
                  darkDefault = Color(0xFF2B2D30.toInt()),
                  lightFallbackKey = "ColorPalette.Gray13",
                  lightDefault = Color(0xFFF7F8FA.toInt()),
                )

            /**
             * FileUsage defines no inner padding, only a background and this corner radius.
             */
            val cornerRadius: CornerSize
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveArcAsCornerSizeOrDefault(
                    key = "Timeline.Message.BotResponse.FileUsage.cornerRadius",
                    CornerSize(8.dp),
                  )
                }
          }
        }
      }
    }
  }
}
