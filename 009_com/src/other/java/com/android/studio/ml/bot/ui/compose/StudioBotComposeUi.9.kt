/*
 * Supplies theme-dependent styling values for Compose UI in the IDE: padding, corner sizes and
 * colors for a timeline banner, a privacy notice, a floating scroll toolbar, a dialog and a
 * deprecation banner. Each value is read under a key from the nested Jewel object, with a
 * hard-coded default passed alongside. Non-color values are wrapped in remember keyed on
 * JewelTheme.name, so each composition site reads them once and reads them again only when the
 * theme name changes. Colors resolve through a chain of key, optional fallback key and fixed
 * default.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.intellij.ui.JBColor

import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDp
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Suppress("UnstableApiUsage", "ComposableNaming")
object StudioBotComposeUi {

  object Timeline {

    object QueryStateBanner {
      val outerPadding: PaddingValues
        /**
         * The theme name is the remember key; without it, a theme switch would keep the padding
         * from the old theme.
         */
        @Composable get() = remember(JewelTheme.name) {
          retrieveInsetsAsPaddingValues(Jewel.Timeline.BannerOuterPadding, PaddingValues(horizontal = 20.dp))
        }

      val innerPadding: PaddingValues
        @Composable get() = remember(JewelTheme.name) {
          // The default is not symmetric: start is 8.dp while the other three sides are 6.dp.
          retrieveInsetsAsPaddingValues(Jewel.Timeline.BannerInnerPadding, PaddingValues(
            start = 8.dp,
            top = 6.dp,
            end = 6.dp,
            bottom = 6.dp
          ))
        }

      val background: Color
        /**
         * The arguments are the primary key followed by two pairs, each a palette key and a color.
         */
        @Composable get() =
          rememberColor(Jewel.Timeline.BannerBackground, "ColorPalette.Gray1", Color(0xFF1E1F22), "ColorPalette.Gray14", Color(0xFFFFFFFF))

      val cornerRadius: Dp
        @Composable get() = remember(JewelTheme.name) {
          // The integer value under the key is converted to Dp, and the second argument is the
          // default.
          retrieveIntAsDp(Jewel.Timeline.BannerCornerRadius, 8.dp)
        }
    }

    object FreeTierPrivacyPolicyBanner {
      val padding: PaddingValues
        @Composable get() = remember(JewelTheme.name) {
          // This reads the experimental notice inset key rather than a key of its own, so changing
          // that theme value moves both.
          retrieveInsetsAsPaddingValues(Jewel.Timeline.ExperimentalNoticeInsets, PaddingValues(horizontal = 12.dp))
        }
    }

    object FloatingScrollToolbar {
      val border: Color
        @Composable get() =
          rememberColor(Jewel.ScrollButton.BorderColor, "ColorPalette.Blue3", Color(0xFF35538F), "ColorPalette.Blue10", Color(0xFFC2D6FC))

      val background: Color
        @Composable get() =
          rememberColor(Jewel.ScrollButton.Background, "ColorPalette.Blue1", Color(0xFF25324D), "ColorPalette.Blue13", Color(0xFFF5F8FE))

      val pressedBackground: Color
        @Composable get() =
          rememberColor(Jewel.ScrollButton.PressedBackground, "ColorPalette.Blue2", Color(0xFF2E436E), "ColorPalette.Blue12", Color(0xFFEDF3FF))

      val hoveredBackground: Color
        @Composable get() =
          rememberColor(Jewel.ScrollButton.HoveredBackground, "ColorPalette.Blue3", Color(0xFF35538F), "ColorPalette.Blue11", Color(0xFFD4E2FF))
    }
  }

  object AdvertiserDialog {
    val background: Color
      @Composable get() =
        rememberColor(Jewel.AdvertiserDialog.Background, "ColorPalette.Gray2", Color(0xFF2B2D30), "ColorPalette.Gray14", Color(0xFFFFFFFF))

    val imageBorder: Color
      @Composable get() = rememberColor(Jewel.AdvertiserDialog.ImageBorder, "ColorPalette.Gray3", Color(0xFF393B40), "ColorPalette.Gray12", Color(0xFFEBECF0))
  }

  object Deprecation {
    object Banner {
      val cornerSize: CornerSize
        @Composable get() = remember(JewelTheme.name) {
          // The arc value read from the theme becomes a CornerSize, with CornerSize(8.dp) as the
          // default.
          retrieveArcAsCornerSizeOrDefault(Jewel.Deprecation.BannerCornerSize, CornerSize(8.dp))
        }
    }
  }

  // Uses the color for key, else the fallback key's color, else the given default.
  private fun retrieveColor(key: String, fallbackKey: String?, default: Color): Color {
    // takeOrElse runs the block only when the primary color is Color.Unspecified.
    return retrieveColorStrictOrUnspecified(key).takeOrElse {
      if (fallbackKey != null) {
        val fallbackColor = retrieveColorStrictOrUnspecified(fallbackKey)
        // takeOrElse is inline, so this return leaves retrieveColor itself with the fallback color
        // and skips the default.
        if (fallbackColor.isSpecified) return fallbackColor
      }
      // This is reached when fallbackKey is null or also unresolved. For example, a missing key
      // with a null fallbackKey yields default.
      default
    }
  }

  private fun retrieveColorStrictOrUnspecified(key: String): Color =
    try {
      JBColor.get(key, JBColor.marker("JEWEL_JBCOLOR_MARKER")).toComposeColor()
    } catch (e: AssertionError) {
      null
    } ?: Color.Unspecified

  /**
   * These are the key strings looked up in the theme. Because the object is internal, they can be
   * used elsewhere in the module.
   */
  internal object Jewel {
    object Deprecation {
      const val BannerCornerSize = "Unsupported.Banner.cornerSize"
    }

    object Timeline {
      const val BannerOuterPadding = "Timeline.QueryStateBanner.outerPadding"
      const val BannerInnerPadding = "Timeline.QueryStateBanner.innerPadding"
      const val BannerBackground = "Timeline.QueryStateBanner.background"
      const val BannerCornerRadius = "Timeline.QueryStateBanner.cornerRadius"
      /**
       * This key is used by FreeTierPrivacyPolicyBanner, not by QueryStateBanner, even though it
       * sits under Timeline.
       */
      const val ExperimentalNoticeInsets: String = "ExperimentalNotice.insets"
    }

    object AdvertiserDialog {
      const val Background = "AdvertiserDialog.background"
      const val ImageBorder = "AdvertiserDialog.imageBorder"
    }

    /**
     * These keys are read by the Timeline.FloatingScrollToolbar colors.
     */
    object ScrollButton {
      const val Background = "ScrollButton.background"
      const val BorderColor = "ScrollButton.borderColor"
      const val HoveredBackground: String = "ScrollButton.hoveredBackground"
      const val PressedBackground: String = "ScrollButton.pressedBackground"
    }
  }
}
