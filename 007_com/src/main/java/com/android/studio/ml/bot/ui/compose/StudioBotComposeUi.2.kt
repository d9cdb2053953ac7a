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

object StudioBotComposeUi {

  object Onboarding {

    object Box {
      val border: Color
        /**
         * The theme key comes first, followed by two palette keys, each paired with a literal
         * color.
         */
        @Composable
        get() =
          rememberColor(
            "Onboarding.Box.borderColor",
            "ColorPalette.Blue8",
            Color(0xFF548AF7),
            "ColorPalette.Blue4",
            Color(0xFF3574F0),
          )

      val background: Color
        @Composable
        get() =
          rememberColor(
            "Onboarding.Box.background",
            "ColorPalette.Gray1",
            Color(0xFF1E1F22),
            "ColorPalette.Gray14",
            Color(0xFFFFFFFF),
          )

      val foreground: Color
        @Composable
        get() =
          rememberColor(
            "Onboarding.Box.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )

      // Re-read from the theme whenever the theme name changes.
      val borderWidth: Dp
        @Composable
        get() = remember(JewelTheme.name) {
          // A missing or non-integer key gives Dp.Unspecified, which takeOrElse turns into 1.dp,
          // so the width is never unspecified.
          retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth").takeOrElse { 1.dp }
        }

      /**
       * Keyed on the theme name like borderWidth, so switching themes re-reads the arc instead of
       * keeping the first remembered value.
       */
      val cornerSize: CornerSize
        @Composable
        get() = remember(JewelTheme.name) {
            // With no arc under this key, the corner falls back to 4.dp.
            retrieveArcAsCornerSizeOrDefault("Onboarding.Box.cornerRadius", CornerSize(4.dp))
        }

      val padding: PaddingValues
        @Composable
        get() = remember(JewelTheme.name) {
            // With no insets under this key, all four sides get 12.dp.
            retrieveInsetsAsPaddingValues("Onboarding.Box.insets", PaddingValues(12.dp))
        }
    }
  }

  object Timeline {
    val background: Color
      @Composable
      get() =
        rememberColor(
          "Timeline.background",
          "ColorPalette.Gray2",
          Color(0xFF2B2D30),
          "ColorPalette.Gray12",
          Color(0xFFEBECF0),
        )

    val historyQueryBoxGapHeight: Dp
      @Composable
      get() = remember(JewelTheme.name) {
        // An unspecified value becomes 8.dp.
        retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight").takeOrElse { 8.dp }
      }

    object History {
      val messageGapHeight: Dp
        @Composable
        get() = remember(JewelTheme.name) {
          // The theme key is "Timeline.messageGap", not the property name, and it falls back to
          // 8.dp.
          retrieveIntAsDpOrUnspecified("Timeline.messageGap").takeOrElse { 8.dp }
        }
    }
  }

  object BannerPanel {
    object Warning {
      val border: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Warning.borderColor",
            "ColorPalette.Yellow6",
            Color(0xFFD6AE58),
            "ColorPalette.Yellow2",
            Color(0xFFC27D04),
          )

      val background: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Warning.background",
            "ColorPalette.Yellow1",
            Color(0xFF3D3223),
            "ColorPalette.Yellow10",
            Color(0xFFFFFAEB),
          )

      val foreground: Color
        /**
         * Same palette keys and colors as Onboarding.Box.foreground, but under its own theme key.
         */
        @Composable
        get() =
          rememberColor(
            "Banner.Warning.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )
    }

    object Error {
      val border: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Error.borderColor",
            "ColorPalette.Red3",
            Color(0xFF5E3838),
            "ColorPalette.Red9",
            Color(0xFFFAD4D8),
          )

      val background: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Error.background",
            "ColorPalette.Red1",
            Color(0xFF402929),
            "ColorPalette.Red12",
            Color(0xFFFFF7F7),
          )

      val foreground: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Error.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )
    }
  }
}
