/*
 * Supplies Compose styling values for the bot's onboarding box and chat timeline, each read from
 * the current IDE theme through the Jewel bridge. Every getter is composable and wraps its lookup
 * in remember keyed on JewelTheme.name, so the theme is queried once per theme name and again
 * after a switch. Colours go through rememberColor, which receives a theme key plus a palette key
 * and a literal colour for each of dark and light themes. Sizes fall back to fixed dp values when
 * the theme lacks a key. Any getter must be read inside composition, since it calls remember.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Styling for the onboarding, timeline and history views. Each value is read from the
 * theme, falling back to a palette colour or a default size, and is cached per theme name.
 */
object StudioBotComposeUi {

    object Onboarding {

        object Box {
            val border: Color
                /**
                 * The first argument is the theme key. The named arguments pair a palette key with
                 * a literal colour for the dark and light themes, and rememberColor chooses among
                 * them.
                 */
                @Composable get() =
                    rememberColor(
                        "Onboarding.Box.borderColor",
                        darkFallbackKey = "ColorPalette.Blue8",
                        darkFallback = Color(0xFF548AF7L),
                        lightFallbackKey = "ColorPalette.Blue4",
                        lightFallback = Color(0xFF3574F0L),
                    )

            val background: Color
                @Composable get() =
                    rememberColor(
                        "Onboarding.Box.background",
                        darkFallbackKey = "ColorPalette.Gray1",
                        darkFallback = Color(0xFF1E1F22L),
                        lightFallbackKey = "ColorPalette.Gray14",
                        lightFallback = Color(0xFFFFFFFFL),
                    )

            val foreground: Color
                @Composable get() =
                    rememberColor(
                        "Onboarding.Box.foreground",
                        darkFallbackKey = "ColorPalette.Gray12",
                        darkFallback = Color(0xFFDFE1E5L),
                        lightFallbackKey = "ColorPalette.Gray1",
                        lightFallback = Color(0xFF000000L),
                    )

            val borderWidth: Dp
                @Composable get() {
                    val theme = JewelTheme.name
                    // The theme name is the remember key, so a theme switch discards the cached
                    // width and reads it again. Without the key, the first theme's value would
                    // persist.
                    return remember(theme) {
                        val dp = retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth")
                        // A missing key yields an unspecified Dp, whose value is NaN, so isNaN
                        // detects it. For example, a theme without Onboarding.Box.borderWidth
                        // produces a 1dp border.
                        if (dp.value.isNaN()) 1.dp else dp
                    }
                }

            val cornerSize: CornerSize
                @Composable get() {
                    val theme = JewelTheme.name
                    return remember(theme) {
                        // If the theme has no arc for this key, the corner is a fixed 4dp.
                        retrieveArcAsCornerSizeOrDefault("Onboarding.Box.cornerRadius", CornerSize(4.dp))
                    }
                }

            val padding: PaddingValues
                @Composable get() {
                    val theme = JewelTheme.name
                    return remember(theme) {
                        // The single-argument PaddingValues(12.dp) fallback puts 12dp on all four
                        // sides when the theme defines no insets.
                        retrieveInsetsAsPaddingValues("Onboarding.Box.insets", PaddingValues(12.dp))
                    }
                }
        }
    }

    object Timeline {

        /**
         * Gap between the message history and the query box.
         * Reads `Timeline.historyQueryBoxGapHeight` from the theme.
         */
        val historyQueryBoxGapHeight: Dp
            @Composable get() {
                val theme = JewelTheme.name
                return remember(theme) {
                    val dp = retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight")
                    // This uses the same NaN check as the other sizes, so an absent key gives an
                    // 8dp gap.
                    if (dp.value.isNaN()) 8.dp else dp
                }
            }

        val background: Color
            @Composable get() =
                rememberColor(
                    "Timeline.background",
                    darkFallbackKey = "ColorPalette.Gray2",
                    darkFallback = Color(0xFF2B2D30L),
                    lightFallbackKey = "ColorPalette.Gray12",
                    lightFallback = Color(0xFFEBECF0L),
                )

        val dividerColor: Color
            /**
             * In the light theme, the fallback here matches the timeline background (Gray12,
             * 0xFFEBECF0). The divider then blends in unless the theme supplies
             * Timeline.dividerColor.
             */
            @Composable get() =
                rememberColor(
                    "Timeline.dividerColor",
                    darkFallbackKey = "ColorPalette.Gray3",
                    darkFallback = Color(0xFF393B40L),
                    lightFallbackKey = "ColorPalette.Gray12",
                    lightFallback = Color(0xFFEBECF0L),
                )

        object History {
            /** Gap between successive chat messages. */
            val messageGapHeight: Dp
                @Composable get() {
                    val theme = JewelTheme.name
                    return remember(theme) {
                        // The lookup uses the key Timeline.messageGap, not a key built from this
                        // property's name or object path.
                        val dp = retrieveIntAsDpOrUnspecified("Timeline.messageGap")
                        if (dp.value.isNaN()) 8.dp else dp
                    }
                }

            /** Gap between successive chunks of messages. */
            val chunkGapHeight: Dp
                @Composable get() {
                    val theme = JewelTheme.name
                    return remember(theme) {
                        val dp = retrieveIntAsDpOrUnspecified("Timeline.chunkGap")
                        // The 12dp fallback is wider than the 8dp message fallback, so chunks sit
                        // further apart than messages within a chunk.
                        if (dp.value.isNaN()) 12.dp else dp
                    }
                }

            val contentPadding: PaddingValues
                @Composable get() {
                    val theme = JewelTheme.name
                    return remember(theme) {
                        // The fallback pads all four sides by 8dp. Unlike the gap keys, this key
                        // carries the History segment.
                        retrieveInsetsAsPaddingValues("Timeline.History.padding", PaddingValues(8.dp))
                    }
                }

            object Message {
                val avatarSize: Dp
                    @Composable get() {
                        val theme = JewelTheme.name
                        return remember(theme) {
                            val dp = retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize")
                            // A missing Timeline.Message.avatarSize key gives a 32dp avatar size.
                            if (dp.value.isNaN()) 32.dp else dp
                        }
                    }
            }
        }
    }
}
