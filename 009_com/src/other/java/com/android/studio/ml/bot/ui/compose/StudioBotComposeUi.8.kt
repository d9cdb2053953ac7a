/*
 * Supplies theme-dependent sizes, colors and padding for the bot's query box, its stop button and
 * its experimental notice, grouped in nested objects such as StudioBotComposeUi.Timeline.QueryBox.
 * Every getter is composable, so it can only be read during composition. Sizes and padding are
 * looked up by key through Jewel bridge helpers, with a hard-coded fallback when the key yields
 * nothing. Colors go through rememberColor with a theme key followed by two palette-key and
 * fallback-color pairs.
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

@Suppress("unused")
object StudioBotComposeUi {
    object Timeline {
        object QueryBox {
            /**
             * remember keyed on JewelTheme.name caches the value at each call site and recomputes
             * it only when the theme name changes.
             */
            @get:Composable
            val textToolbarGapHeight: Dp
                get() = remember(JewelTheme.name) {
                    // If the key is absent the helper gives Dp.Unspecified, and takeOrElse
                    // replaces it with 4.dp. A value found under the key is kept as is.
                    retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight")
                        .takeOrElse { 4.dp }
                }

            @get:Composable
            val cornerSize: CornerSize
                get() = remember(JewelTheme.name) {
                    // Falls back to CornerSize(4.dp) when the arc key cannot be read.
                    retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp))
                }

            /**
             * The argument order is the key, then the first palette key and its fallback, then the
             * second palette key and its fallback.
             */
            @get:Composable
            val background: Color get() = rememberColor("QueryBar.background", "ColorPalette.Gray1", Color(0xFF1E1F22), "ColorPalette.Gray14", Color(0xFFFFFFFF))

            @get:Composable
            val borderColor: Color get() = rememberColor("QueryBar.borderColor", "ColorPalette.Gray3", Color(0xFF393B40), "ColorPalette.Gray11", Color(0xFFDFE1E5))

            @get:Composable
            val chipColor: Color get() = rememberColor("QueryBar.pillColor", "ColorPalette.Gray4", Color(0xFF43454A), "ColorPalette.Gray11", Color(0xFFDFE1E5))

            @get:Composable
            val chipColorHover: Color get() = rememberColor("QueryBar.pillColor.hovered", "ColorPalette.Gray3", Color(0xFF393B40), "ColorPalette.Gray10", Color(0xFFD3D5DB))

            @get:Composable
            val chipColorPressed: Color get() = rememberColor("QueryBar.pillColor.pressed", "ColorPalette.Gray2", Color(0xFF2B2D30), "ColorPalette.Gray9", Color(0xFFC9CCD6))

            @get:Composable
            val completionPopupMaxWidth: Dp
                get() = remember(JewelTheme.name) {
                    // Tries two keys before the constant. If maxWidth is unset but width is 600,
                    // the result is 600.dp. If both are unset, it is 750.dp.
                    retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.maxWidth")
                        .takeOrElse { retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width").takeOrElse { 750.dp } }
                }

            @get:Composable
            val completionPopupMinWidth: Dp
                get() = remember(JewelTheme.name) {
                    // Has no second key, unlike the max width, so it goes straight to 250.dp.
                    retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.minWidth").takeOrElse { 250.dp }
                }

            @get:Composable
            val dropOverlayBackgroundColor: Color
                get() = rememberColor("QueryBar.dropOverlay.backgroundColor", "ColorPalette.Blue1", Color(0xFF25324D), "ColorPalette.Blue12", Color(0xFFEDF3FF))

            @get:Composable
            val dropOverlayBorderColor: Color
                get() = rememberColor("QueryBar.dropOverlay.borderColor", "ColorPalette.Blue5", Color(0xFF366ACE), "ColorPalette.Blue5", Color(0xFF4682FA))

            @get:Composable
            val dropOverlayForegroundColor: Color
                get() = rememberColor("QueryBar.dropOverlay.foregroundColor", "ColorPalette.Blue8", Color(0xFF548AF7), "ColorPalette.Blue5", Color(0xFF4682FA))

            /**
             * Colors for the stop button shown in the query box.
             */
            object StopButton {
                @get:Composable
                val background: Color get() = rememberColor("Timeline.StopButton.backgroundNormal", "ColorPalette.Red2", Color(0xFF472B2B), "ColorPalette.Red10", Color(0xFFFFEBEC))

                @get:Composable
                val backgroundHovered: Color get() = rememberColor("Timeline.StopButton.backgroundHovered", "ColorPalette.Red3", Color(0xFF5E3838), "ColorPalette.Red9", Color(0xFFFAD4D8))

                // Uses the same palette keys and fallbacks as background, so the two differ only
                // through their own theme keys.
                @get:Composable
                val border: Color get() = rememberColor("Timeline.StopButton.border", "ColorPalette.Red2", Color(0xFF472B2B), "ColorPalette.Red10", Color(0xFFFFEBEC))
            }
        }

        object ExperimentalNotice {
            @get:Composable
            val padding: PaddingValues
                get() = remember(JewelTheme.name) {
                    // Falls back to 12.dp start and end and 8.dp bottom padding. The top padding
                    // is zero by default.
                    retrieveInsetsAsPaddingValues(
                        "ExperimentalNotice.insets",
                        PaddingValues(start = 12.dp, end = 12.dp, bottom = 8.dp)
                    )
                }
        }
    }
}
