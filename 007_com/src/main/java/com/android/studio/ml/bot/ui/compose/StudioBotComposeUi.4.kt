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

internal object StudioBotComposeUi {
    object Timeline {
        object History {
            object Message {
                object BotResponse {
                    object Tool {
                        // Tool output shares the code chunk border color.
                        val borderColor: Color
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.BotResponse.CodeChunk.borderColor",
                                darkFallbackKey = "ColorPalette.Gray5",
                                darkDefault = Color(0xFF4E5157.toInt()),
                                lightFallbackKey = "ColorPalette.Gray9",
                                lightDefault = Color(0xFFC9CCD6.toInt())
                            )

                        // Re-read from the LaF whenever the theme changes, defaulting to 1.dp.
                        val borderWidth: Dp
                            @Composable
                            get() = remember(JewelTheme.name) {
                                // The width is read from the Banner key, so tool borders follow
                                // whatever the LaF sets for banners. They use 1.dp only when that
                                // key gives an unspecified Dp.
                                retrieveIntAsDpOrUnspecified("Banner.borderWidth").takeOrElse { 1.dp }
                            }

                        /**
                         * Each color passes separate dark and light fallback keys, each with its
                         * own default, so the same entry resolves differently per theme.
                         */
                        val diffPlus: Color
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.Tool.diffPlus",
                                darkFallbackKey = "ColorPalette.Green8",
                                darkDefault = Color(0xFF73BD79.toInt()),
                                lightFallbackKey = "ColorPalette.Green4",
                                lightDefault = Color(0xFF208A3C.toInt())
                            )

                        val diffMinus: Color
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.Tool.diffMinus",
                                darkFallbackKey = "ColorPalette.Red8",
                                darkDefault = Color(0xFFE37774.toInt()),
                                lightFallbackKey = "ColorPalette.Red4",
                                lightDefault = Color(0xFFDB3B4B.toInt())
                            )
                    }
                    object FileUsage {
                        /**
                         * This uses the same palette keys and defaults as Citations.background, so
                         * both panels share one fill unless their own keys differ.
                         */
                        val background: Color
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.BotResponse.FileUsage.background",
                                darkFallbackKey = "ColorPalette.Gray2",
                                darkDefault = Color(0xFF2B2D30.toInt()),
                                lightFallbackKey = "ColorPalette.Gray13",
                                lightDefault = Color(0xFFF7F8FA.toInt())
                            )

                        val cornerRadius: CornerSize
                            /**
                             * Keying remember on the theme name makes a theme switch read the arc
                             * again. Without the key, the first theme's radius would persist.
                             */
                            @Composable
                            get() = remember(JewelTheme.name) {
                                retrieveArcAsCornerSizeOrDefault(
                                    "Timeline.Message.BotResponse.FileUsage.cornerRadius",
                                    CornerSize(8.dp)
                                )
                            }
                    }

                    object Citations {
                        val background: Color
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.BotResponse.Citations.background",
                                darkFallbackKey = "ColorPalette.Gray2",
                                darkDefault = Color(0xFF2B2D30.toInt()),
                                lightFallbackKey = "ColorPalette.Gray13",
                                lightDefault = Color(0xFFF7F8FA.toInt())
                            )

                        val cornerRadius: CornerSize
                            @Composable
                            get() = remember(JewelTheme.name) {
                                retrieveArcAsCornerSizeOrDefault(
                                    "Timeline.Message.BotResponse.Citations.cornerRadius",
                                    CornerSize(8.dp)
                                )
                            }

                        val innerPadding: PaddingValues
                            /**
                             * PaddingValues(8.dp) puts 8.dp on all four sides and is used when the
                             * insets key gives nothing.
                             */
                            @Composable
                            get() = remember(JewelTheme.name) {
                                retrieveInsetsAsPaddingValues(
                                    "Timeline.Message.BotResponse.Citations.insets",
                                    PaddingValues(8.dp)
                                )
                            }
                    }
                }
            }
        }
    }

}
