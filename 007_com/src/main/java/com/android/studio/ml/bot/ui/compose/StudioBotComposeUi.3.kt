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
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.foundation.theme.JewelTheme

// Composable styling values (gaps, paddings, corner sizes and colours) for the timeline history,
// messages and bot responses. Values are re-read from the theme whenever the Jewel theme changes.
object StudioBotComposeUi {
  object Timeline {
    object History {
      /**
       * Keyed on the theme name, so the lookup runs once per theme rather than on every
       * recomposition. A missing key yields Unspecified, which takeOrElse turns into 12 dp.
       */
      val chunkGapHeight: Dp @Composable get() = remember(JewelTheme.name) {
        retrieveIntAsDpOrUnspecified("Timeline.chunkGap").takeOrElse { 12.dp }
      }

      val contentPadding: PaddingValues @Composable get() = remember(JewelTheme.name) {
        retrieveInsetsAsPaddingValues("Timeline.History.padding", PaddingValues(8.dp))
      }

      object Message {
        val avatarSize: Dp @Composable get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize").takeOrElse { 32.dp }
        }

        val columnPadding: PaddingValues @Composable get() = remember(JewelTheme.name) {
          // Bottom is not given, so it stays 0 dp.
          retrieveInsetsAsPaddingValues(
            "Timeline.Message.BotResponse.columnInsets",
            PaddingValues(start = 12.dp, top = 8.dp, end = 8.dp)
          )
        }

        /**
         * Uses its own key, separate from Timeline.chunkGap, although both fall back to 12 dp.
         */
        val chunksGapHeight: Dp @Composable get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("Timeline.Message.chunksGap").takeOrElse { 12.dp }
        }

        object BotResponse {
          /**
           * The property key comes first, then two palette keys, each followed by its fallback
           * colour: a dark grey for the first and white for the second.
           */
          val background: Color @Composable get() = rememberColor("Timeline.Message.BotResponse.background", "ColorPalette.Gray1", Color(0xFF1E1F22.toInt()), "ColorPalette.Gray14", Color(0xFFFFFFFF.toInt()))

          val cornerRadius: CornerSize @Composable get() = remember(JewelTheme.name) {
            retrieveArcAsCornerSizeOrDefault("Timeline.Message.BotResponse.cornerRadius", CornerSize(20.dp))
          }

          val padding: PaddingValues @Composable get() = remember(JewelTheme.name) {
            // The positional order is start, top, end, bottom, so only the bottom gets 14 dp.
            retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.insets", PaddingValues(8.dp, 8.dp, 8.dp, 14.dp))
          }

          object VerifiedResponse {
            val background: Color @Composable get() = rememberColor("Timeline.Message.BotResponse.VerifiedResponse.background", "ColorPalette.Gray3", Color(0xFF393B40.toInt()), "ColorPalette.Gray12", Color(0xFFEBECF0.toInt()))

            val cornerRadius: CornerSize @Composable get() = remember(JewelTheme.name) {
              retrieveArcAsCornerSizeOrDefault("Timeline.Message.BotResponse.VerifiedResponse.cornerRadius", CornerSize(8.dp))
            }

            val innerPadding: PaddingValues @Composable get() = remember(JewelTheme.name) {
              retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.VerifiedResponse.insets", PaddingValues(8.dp))
            }
          }
        }
      }
    }
  }
}
