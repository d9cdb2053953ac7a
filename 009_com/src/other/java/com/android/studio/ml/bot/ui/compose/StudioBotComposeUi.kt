/*
 * Supplies theme-aware colors and sizes for a banner panel drawn with Compose inside the IDE,
 * reading values from the IDE look-and-feel through Jewel bridge lookups. Color getters go through
 * rememberColor, which picks a dark or light fallback chain from JewelTheme.isDark and hands it to
 * retrieveColor. retrieveColor tries a banner key, then a palette key, then a hard-coded color.
 * Size getters cache per theme name and fall back to fixed dp values. Every getter is @Composable,
 * so it can only be read during composition.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveColorOrUnspecified
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

internal object StudioBotComposeUi {
    /**
     * Resolves in three tiers. takeOrElse runs its lambda only when the color is Unspecified, so
     * the first key that resolves wins; otherwise the fallback key is tried, and then the literal.
     * It does no caching and needs no composition, so callers that want to avoid repeated lookups
     * must wrap it in remember.
     */
    private fun retrieveColor(
        key: String,
        fallbackKey: String,
        fallbackColor: Color,
    ): Color =
        retrieveColorOrUnspecified(key).takeOrElse {
            retrieveColorOrUnspecified(fallbackKey).takeOrElse {
                fallbackColor
            }
        }

    /**
     * isDark is read outside remember so it can serve both as a cache key and as the branch input.
     * Keying on both the theme name and isDark makes a theme switch recompute the color, while
     * ordinary recompositions reuse the cached value without lookups. For example, in a dark theme
     * that defines neither "Banner.Info.borderColor" nor "ColorPalette.Blue3", Info.border yields
     * Color(0xFF35538F).
     */
    @Composable
    private fun rememberColor(
        key: String,
        darkFallbackKey: String,
        darkFallbackColor: Color,
        lightFallbackKey: String,
        lightFallbackColor: Color,
    ): Color {
        val isDark = JewelTheme.isDark
        return remember(JewelTheme.name, isDark) {
            if (isDark) {
                retrieveColor(key, darkFallbackKey, darkFallbackColor)
            } else {
                retrieveColor(key, lightFallbackKey, lightFallbackColor)
            }
        }
    }

    /**
     * Groups the styling per banner kind (Info, Warning, Error, Notice), each with its own border,
     * background and foreground. Metrics shared by all kinds follow the kind objects.
     */
    object BannerPanel {
        object Info {
            /**
             * Arguments are passed in a fixed order: banner key, dark palette key, dark literal,
             * light palette key, light literal. Swapping the dark and light pairs would show light
             * colors in dark themes.
             */
            val border: Color
                @Composable
                get() =
                    rememberColor(
                        "Banner.Info.borderColor",
                        "ColorPalette.Blue3",
                        Color(0xFF35538F),
                        "ColorPalette.Blue10",
                        Color(0xFFC2D6FC),
                    )

            val background: Color
                @Composable
                get() =
                    rememberColor(
                        "Banner.Info.background",
                        "ColorPalette.Blue1",
                        Color(0xFF25324D),
                        "ColorPalette.Blue13",
                        Color(0xFFF5F8FE),
                    )

            /**
             * The foreground fallbacks are the same Gray12/Gray1 pair for every kind. Foreground
             * text therefore differs between kinds only when the theme defines the kind-specific
             * key.
             */
            val foreground: Color
                @Composable get() = rememberColor(
                    "Banner.Info.foreground",
                    "ColorPalette.Gray12",
                    Color(0xFFDFE1E5),
                    "ColorPalette.Gray1",
                    Color(0xFF000000),
                )
        }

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
                @Composable get() = rememberColor(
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
                @Composable get() = rememberColor(
                    "Banner.Error.foreground",
                    "ColorPalette.Gray12",
                    Color(0xFFDFE1E5),
                    "ColorPalette.Gray1",
                    Color(0xFF000000),
                )
        }

        object Notice {
            val border: Color
                @Composable
                get() =
                    rememberColor(
                        "Banner.Notice.borderColor",
                        "ColorPalette.Purple7",
                        Color(0xFF955AE0),
                        "ColorPalette.Purple4",
                        Color(0xFF834DF0),
                    )

            val background: Color
                @Composable
                get() =
                    rememberColor(
                        "Banner.Notice.background",
                        "ColorPalette.Purple1",
                        Color(0xFF2F2936),
                        "ColorPalette.Purple10",
                        Color(0xFFFAF5FF),
                    )

            val foreground: Color
                @Composable get() = rememberColor(
                    "Banner.Notice.foreground",
                    "ColorPalette.Gray12",
                    Color(0xFFDFE1E5),
                    "ColorPalette.Gray1",
                    Color(0xFF000000),
                )
        }

        /**
         * Keyed only on the theme name, not on isDark, since the value does not depend on
         * darkness. The theme integer is converted to dp, and an Unspecified result becomes 1.dp.
         */
        val borderWidth: Dp
            @Composable
            get() =
                remember(JewelTheme.name) {
                    retrieveIntAsDpOrUnspecified("Banner.borderWidth").takeOrElse { 1.dp }
                }

        /**
         * If the theme defines no "Banner.iconTextGap", the gap falls back to 8.dp.
         */
        val iconTextGap: Dp
            @Composable
            get() =
                remember(JewelTheme.name) {
                    retrieveIntAsDpOrUnspecified("Banner.iconTextGap").takeOrElse { 8.dp }
                }

        val titleTextGap: Dp
            @Composable
            get() =
                remember(JewelTheme.name) {
                    retrieveIntAsDpOrUnspecified("Banner.titleTextGap").takeOrElse { 8.dp }
                }

        /**
         * A single corner size serves the whole panel, read from the "Banner.Info.cornerRadius"
         * arc, with a default of CornerSize(4.dp) when the key is absent.
         */
        val cornerSize: CornerSize
            @Composable
            get() =
                remember(JewelTheme.name) {
                    retrieveArcAsCornerSizeOrDefault("Banner.Info.cornerRadius", CornerSize(4.dp))
                }

        /**
         * Converts the "Banner.insets" theme value to PaddingValues. When the key is absent, it
         * defaults to 8.dp on all four sides.
         */
        val padding: PaddingValues
            @Composable
            get() =
                remember(JewelTheme.name) {
                    retrieveInsetsAsPaddingValues("Banner.insets", PaddingValues(8.dp))
                }
    }
}
