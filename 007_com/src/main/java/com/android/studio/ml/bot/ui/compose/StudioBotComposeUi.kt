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

/**
 * Holds the theme-aware colour, size and spacing lookups for the bot banner.
 * Each lookup is remembered against the current theme so that it is only
 * recomputed when the theme changes. The nested objects group the banner variants.
 */
object StudioBotComposeUi {

  @Composable
  private fun rememberColor(
    key: String,
    darkFallbackKey: String,
    darkDefault: Color,
    lightFallbackKey: String,
    lightDefault: Color,
  ): Color {
    val isDark = JewelTheme.isDark
    val name = JewelTheme.name
    // Keyed on both the theme name and isDark, so a switch to another theme or between light and
    // dark re-resolves the colour. Otherwise the first lookup would stay for the life of the
    // composition.
    return remember(name, isDark) {
      // Only the fallback key and the default change with the variant. The primary key is the same
      // for light and dark.
      if (isDark) {
        retrieveColor(key, darkFallbackKey, darkDefault)
      } else {
        retrieveColor(key, lightFallbackKey, lightDefault)
      }
    }
  }

  object BannerPanel {

    object Preview {

      val border: Color
        @Composable
        get() = rememberColor(
          "Banner.Preview.borderColor",
          "ColorPalette.Purple8", Color(0xFFA571E6),
          "ColorPalette.Purple4", Color(0xFF834DF0),
        )

      /**
       * Uses the same Banner.Info keys as Info, so a theme that sets them gives Preview and Info
       * the same background. Only the purple fallbacks differ.
       */
      val background: Color
        @Composable
        get() = rememberColor(
          "Banner.Info.background",
          "ColorPalette.Purple1", Color(0xFF2F2936),
          "ColorPalette.Purple10", Color(0xFFFAF5FF),
        )

      val foreground: Color
        @Composable
        get() = rememberColor(
          "Banner.Info.foreground",
          "ColorPalette.Gray12", Color(0xFFDFE1E5),
          "ColorPalette.Gray1", Color(0xFF000000),
        )

      /**
       * Uses the same keys and defaults as border, so the icon tint always matches the preview
       * border.
       */
      val iconTint: Color
        @Composable
        get() = rememberColor(
          "Banner.Preview.borderColor",
          "ColorPalette.Purple8", Color(0xFFA571E6),
          "ColorPalette.Purple4", Color(0xFF834DF0),
        )
    }

    val borderWidth: Dp
      @Composable
      get() {
        val name = JewelTheme.name
        // Keyed on the theme name only, so a change in isDark alone does not re-resolve this
        // value.
        return remember(name) {
          // takeOrElse turns an unspecified result into 1.dp.
          retrieveIntAsDpOrUnspecified("Banner.borderWidth").takeOrElse { 1.dp }
        }
      }

    /** Gap between the icon and the text. */
    val iconTextGap: Dp
      @Composable
      get() {
        val name = JewelTheme.name
        return remember(name) {
          retrieveIntAsDpOrUnspecified("Banner.iconTextGap").takeOrElse { 8.dp }
        }
      }

    /** Gap between the title and the text. */
    val titleTextGap: Dp
      @Composable
      get() {
        val name = JewelTheme.name
        return remember(name) {
          retrieveIntAsDpOrUnspecified("Banner.titleTextGap").takeOrElse { 8.dp }
        }
      }

    val cornerSize: CornerSize
      @Composable
      get() {
        val name = JewelTheme.name
        return remember(name) {
          // CornerSize(4.dp) is the default passed to the lookup, used when the theme gives no arc
          // for this key.
          retrieveArcAsCornerSizeOrDefault("Banner.Info.cornerRadius", CornerSize(4.dp))
        }
      }

    /** Padding around the banner's content. */
    val padding: PaddingValues
      @Composable
      get() {
        val name = JewelTheme.name
        return remember(name) {
          retrieveInsetsAsPaddingValues("Banner.insets", PaddingValues(8.dp))
        }
      }

    object Info {

      val border: Color
        @Composable
        get() = rememberColor(
          "Banner.Info.borderColor",
          "ColorPalette.Blue3", Color(0xFF35538F),
          "ColorPalette.Blue10", Color(0xFFC2D6FC),
        )

      val background: Color
        @Composable
        get() = rememberColor(
          "Banner.Info.background",
          "ColorPalette.Blue1", Color(0xFF25324D),
          "ColorPalette.Blue13", Color(0xFFF5F8FE),
        )

      val foreground: Color
        @Composable
        get() = rememberColor(
          "Banner.Info.foreground",
          "ColorPalette.Gray12", Color(0xFFDFE1E5),
          "ColorPalette.Gray1", Color(0xFF000000),
        )
    }

    object Notice {

      val border: Color
        @Composable
        get() = rememberColor(
          "Banner.Notice.borderColor",
          "ColorPalette.Purple7", Color(0xFF955AE0),
          "ColorPalette.Purple4", Color(0xFF834DF0),
        )

      val background: Color
        @Composable
        get() = rememberColor(
          "Banner.Notice.background",
          "ColorPalette.Purple1", Color(0xFF2F2936),
          "ColorPalette.Purple10", Color(0xFFFAF5FF),
        )

      val foreground: Color
        @Composable
        get() = rememberColor(
          "Banner.Notice.foreground",
          "ColorPalette.Gray12", Color(0xFFDFE1E5),
          "ColorPalette.Gray1", Color(0xFF000000),
        )
    }
  }
}
