package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Centralized access to Jewel SwingBridge values for themed Compose UI.
 *
 * Values are read from the platform theme by key and fall back to defaults
 * when the key is not specified.
 */
object StudioBotComposeUi {

    /**
     * Timeline composable colors and dimensions.
     */
    object Timeline {

        object QueryBox {
            val padding: PaddingValues @Composable get() = remember(JewelTheme.name) {
                // The fallback is start 12, top 0, end 12, bottom 6.
                retrieveInsetsAsPaddingValues("QueryBar.insets", PaddingValues(12.dp, 0.dp, 12.dp, 6.dp))
            }
            /**
             * The theme name is the remember key, so switching themes rereads the key and
             * recomputes. Otherwise the value stays cached for the composition.
             */
            val minTextAreaHeight: Dp @Composable get() = remember(JewelTheme.name) { minTextAreaHeight() }
            @VisibleForTesting
            internal fun minTextAreaHeight(): Dp {
                // A missing key yields Dp.Unspecified, whose value is NaN; takeIf turns that into
                // null so the 50.dp fallback applies. A theme value of 0 is kept.
                return retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight")
                    .takeIf { !it.value.isNaN() } ?: 50.dp
            }
            /**
             * Nothing checks this against minTextAreaHeight, so a theme may set a minimum above
             * the 200.dp fallback maximum.
             */
            val maxTextAreaHeight: Dp @Composable get() = remember(JewelTheme.name) { maxTextAreaHeight() }
            @VisibleForTesting
            internal fun maxTextAreaHeight(): Dp {
                return retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight")
                    .takeIf { !it.value.isNaN() } ?: 200.dp
            }
            val borderWidth: Dp @Composable get() = remember(JewelTheme.name) {
                retrieveIntAsDpOrUnspecified("QueryBar.borderWidth")
                    .takeIf { !it.value.isNaN() } ?: 1.dp
            }
            val textToolbarGapHeight: Dp @Composable get() = remember(JewelTheme.name) {
                retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight")
                    .takeIf { !it.value.isNaN() } ?: 4.dp
            }
            val cornerSize: CornerSize @Composable get() = remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp))
            }
            /**
             * The hex literals exceed Int range and are Long, so toInt() is needed; the leading FF
             * keeps the color fully opaque.
             */
            val background: Color @Composable get() = rememberColor(
                "QueryBar.background",
                "ColorPalette.Gray1",
                Color(0xFF1E1F22.toInt()),
                "ColorPalette.Gray14",
                Color(0xFFFFFFFF.toInt()),
            )
            val borderColor: Color @Composable get() = rememberColor(
                "QueryBar.borderColor",
                "ColorPalette.Gray3",
                Color(0xFF393B40.toInt()),
                "ColorPalette.Gray11",
                Color(0xFFDFE1E5.toInt()),
            )
            /**
             * This reads the "pillColor" key, not "chipColor", and falls back to the same values
             * as borderColor.
             */
            val chipColor: Color @Composable get() = rememberColor(
                "QueryBar.pillColor",
                "ColorPalette.Gray3",
                Color(0xFF393B40.toInt()),
                "ColorPalette.Gray11",
                Color(0xFFDFE1E5.toInt()),
            )

            val completionPopupWidth: Dp @Composable get() = remember(JewelTheme.name) {
                retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width")
                    .takeIf { !it.value.isNaN() } ?: 450.dp
            }

            /**
             * Stop button colors.
             */
            object StopButton {
                val background: Color @Composable get() = rememberColor(
                    "Timeline.StopButton.backgroundNormal",
                    "ColorPalette.Red2",
                    Color(0xFF472B2B.toInt()),
                    "ColorPalette.Red10",
                    Color(0xFFFFEBEC.toInt()),
                )
                val backgroundHovered: Color @Composable get() = rememberColor(
                    "Timeline.StopButton.backgroundHovered",
                    "ColorPalette.Red3",
                    Color(0xFF5E3838.toInt()),
                    "ColorPalette.Red9",
                    Color(0xFFFAD4D8.toInt()),
                )
                /**
                 * The fallbacks equal the normal background, so the border matches the fill unless
                 * the theme sets this key.
                 */
                val border: Color @Composable get() = rememberColor(
                    "Timeline.StopButton.border",
                    "ColorPalette.Red2",
                    Color(0xFF472B2B.toInt()),
                    "ColorPalette.Red10",
                    Color(0xFFFFEBEC.toInt()),
                )
            }
        }

    }


}
