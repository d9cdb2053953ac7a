package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.intellij.ui.JBColor
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDp
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Suppress("UnstableApiUsage")
internal object StudioBotComposeUi {
  /** Remembers a color resolved from [key], falling back to the dark or light fallback key and default. */
  @Composable
  private fun rememberColor(
    key: String,
    darkFallbackKey: String,
    darkDefault: Color,
    lightFallbackKey: String,
    lightDefault: Color,
  ): Color {
    // The dark/light branch chooses the fallback pair, and that pair keys remember, so switching
    // between dark and light resolves the color again instead of reusing the cached one.
    if (JewelTheme.isDark) {
      return remember(darkFallbackKey, darkDefault) { retrieveColor(key, darkFallbackKey, darkDefault) }
    } else {
      return remember(lightFallbackKey, lightDefault) { retrieveColor(key, lightFallbackKey, lightDefault) }
    }
  }

  object Timeline {
    object ExperimentalNotice {
      /**
       * Keyed on JewelTheme.name so the insets are read again whenever the theme changes;
       * otherwise the cached value is reused across recompositions.
       */
      val padding: PaddingValues
        @Composable
        get() =
          remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              key = "ExperimentalNotice.insets",
              default = PaddingValues(start = 12.dp, end = 12.dp, bottom = 8.dp),
            )
          }
    }

    object FreeTierPrivacyPolicyBanner {
      val padding: PaddingValues
        @Composable
        get() =
          remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              key = "ExperimentalNotice.insets",
              default = PaddingValues(horizontal = 12.dp),
            )
          }
    }

    object QueryStateBanner {
      val outerPadding: PaddingValues
        @Composable
        get() =
          remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              key = "Timeline.QueryStateBanner.outerPadding",
              default = PaddingValues(horizontal = 20.dp),
            )
          }

      /** Inner padding of the banner. */
      val innerPadding: PaddingValues
        @Composable
        get() =
          remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              key = "Timeline.QueryStateBanner.innerPadding",
              default = PaddingValues(start = 8.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
            )
          }

      val background: Color
        /**
         * In a dark theme that lacks the primary key, this takes ColorPalette.Gray1, and only if
         * that is also missing, 0xFF1E1F22.
         */
        @Composable get() = rememberColor("Timeline.QueryStateBanner.background", "ColorPalette.Gray1", Color(0xFF1E1F22), "ColorPalette.Gray14", Color(0xFFFFFFFF))

      val cornerRadius: Dp
        /**
         * Reread on theme change like the paddings; 8.dp applies when the key is absent.
         */
        @Composable get() = remember(JewelTheme.name) { retrieveIntAsDp("Timeline.QueryStateBanner.cornerRadius", 8.dp) }
    }

    object FloatingScrollToolbar {
      val border: Color @Composable get() = rememberColor("ScrollButton.borderColor", "ColorPalette.Blue3", Color(0xFF35538F), "ColorPalette.Blue10", Color(0xFFC2D6FC))

      val background: Color @Composable get() = rememberColor("ScrollButton.background", "ColorPalette.Blue1", Color(0xFF25324D), "ColorPalette.Blue13", Color(0xFFF5F8FE))

      val pressedBackground: Color @Composable get() = rememberColor("ScrollButton.pressedBackground", "ColorPalette.Blue2", Color(0xFF2E436E), "ColorPalette.Blue12", Color(0xFFEDF3FF))

      val hoveredBackground: Color @Composable get() = rememberColor("ScrollButton.hoveredBackground", "ColorPalette.Blue3", Color(0xFF35538F), "ColorPalette.Blue11", Color(0xFFD4E2FF))
    }
  }

  object AdvertiserDialog {
    val background: Color @Composable get() = rememberColor("AdvertiserDialog.background", "ColorPalette.Gray2", Color(0xFF2B2D30), "ColorPalette.Gray14", Color(0xFFFFFFFF))

    val imageBorder: Color @Composable get() = rememberColor("AdvertiserDialog.imageBorder", "ColorPalette.Gray3", Color(0xFF393B40), "ColorPalette.Gray12", Color(0xFFEBECF0))
  }

  object Deprecation {
    object Banner {
      val cornerSize: CornerSize
        @Composable
        get() =
          remember(JewelTheme.name) {
            retrieveArcAsCornerSizeOrDefault(
              key = "Unsupported.Banner.cornerSize",
              default = CornerSize(8.dp),
            )
          }
    }
  }

  /**
   * Lookup order is the primary key, then fallbackKey if non-null, then default; a null
   * fallbackKey goes straight from the primary key to default.
   */
  private fun retrieveColor(key: String, fallbackKey: String?, default: Color): Color {
    // First, try to get the color from the primary key.
    // retrieveColorStrictOrUnspecified returns Color.Unspecified when the key can't be resolved.
    val primaryColor = retrieveColorStrictOrUnspecified(key)
    if (primaryColor != Color.Unspecified) {
      return primaryColor
    }

    // If the primary key wasn't found, and a fallback key is provided, try to get the color from the fallback key.
    if (fallbackKey != null) {
      val fallbackColor = retrieveColorStrictOrUnspecified(fallbackKey)
      if (fallbackColor != Color.Unspecified) {
        return fallbackColor
      }
    }

    // If neither key worked, return the default color.
    return default
  }

  /**
   * An AssertionError from the lookup becomes Color.Unspecified, so an unresolved key lets
   * retrieveColor move on to the next key instead of failing composition.
   */
  private fun retrieveColorStrictOrUnspecified(key: String): Color {
    return try {
      JBColor.get(key, JBColor.marker("JEWEL_JBCOLOR_MARKER")).toComposeColor()
    } catch (e: AssertionError) {
      Color.Unspecified
    }
  }
}
