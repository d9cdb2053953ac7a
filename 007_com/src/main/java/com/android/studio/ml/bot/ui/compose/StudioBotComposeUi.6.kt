package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

object StudioBotComposeUi {

    /** Timeline-related colors and gaps etc. */
    object Timeline {
        /**
         * Timeline Empty State colors / etc.
         */
        object EmptyState {
            /**
             * Per-component 'colors' etc.
             */
            object SampleChatQuery {
                /**
                 *  Height of the gap around the sample chat queries.
                 *  @key Timeline.EmptyState.samplesGapHeight
                 */
                val samplesGapHeight: Dp
                    /**
                     * Each value is cached under JewelTheme.name, so it is read again after a
                     * theme switch instead of keeping the previous theme's value.
                     */
                    @Composable
                    get() =
                        remember(JewelTheme.name) {
                            // A missing key comes back as Dp.Unspecified, whose value is NaN. The
                            // NaN check maps that case to 8.dp; NaN must not be compared with ==
                            // because it never equals itself.
                            retrieveIntAsDpOrUnspecified("Timeline.EmptyState.samplesGapHeight").let { value ->
                                if (!value.value.isNaN()) value else 8.dp
                            }
                        }

                /**
                 *  Corners for sample queries.
                 *  @key Timeline.LinkLabel.cornerRadius
                 */
                val cornerSize: CornerSize
                    /**
                     * The sample queries read the Timeline.LinkLabel keys. Only the gap height
                     * uses a Timeline.EmptyState key.
                     */
                    @Composable
                    get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.cornerRadius", CornerSize(12.dp)) }

                /**
                 *  Sample query border width
                 *  @key Timeline.LinkLabel.borderWidth
                 */
                val borderWidth: Dp
                    @Composable
                    get() = remember(JewelTheme.name) {
                        // The same NaN check as the gap height applies, with a 1.dp default.
                        retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.borderWidth").let { value ->
                            if (!value.value.isNaN()) value else 1.dp
                        }
                    }

                /**
                 *  Sample query gap width between the label text and the arrow
                 *  @key Timeline.LinkLabel.textArrowGap
                 */
                val textArrowGapWidth: Dp
                    @Composable
                    get() = remember(JewelTheme.name) {
                        // A missing key falls back to 4.dp between the label text and the arrow.
                        retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.textArrowGap").let { value ->
                            if (!value.value.isNaN()) value else 4.dp
                        }
                    }

                /**
                 *  Insets for sample queries.
                 *  @key Timeline.LinkLabel.insets
                 */
                val padding: PaddingValues
                    @Composable
                    get() = remember(JewelTheme.name) {
                        // The fallback is 10.dp left and right and 4.dp top and bottom.
                        retrieveInsetsAsPaddingValues("Timeline.LinkLabel.insets", PaddingValues(horizontal = 10.dp, vertical = 4.dp))
                    }

                /** Returns the button background color */
                @Composable
                fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> = remember(state, JewelTheme.name) {
                    // Cached per button state and theme name, so each of the four colors is
                    // rebuilt only when one of those changes. The isDark parameter is read inside
                    // the block but is not a key of its own.
                    mutableStateOf(
                        if (!state.isEnabled) {
                            // Disabled is checked first, so a disabled button keeps this color
                            // even while hovered or pressed.
                            retrieveColor(
                                "Timeline.LinkLabel.backgroundDisabled",
                                if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                                Color(if (isDark) 0xFF4E5157.toInt() else 0xFFEBECF0.toInt()),
                            )
                        } else if (state.isPressed) {
                            // Pressed is checked before hovered, so a button that is both pressed
                            // and hovered takes the pressed color.
                            retrieveColor(
                                "Timeline.LinkLabel.backgroundPressed",
                                if (isDark) "ColorPalette.Blue3" else "ColorPalette.Blue10",
                                Color(if (isDark) 0xFF35538F.toInt() else 0xFFC2D6FC.toInt()),
                            )
                        } else if (state.isHovered) {
                            retrieveColor(
                                "Timeline.LinkLabel.backgroundHovered",
                                if (isDark) "ColorPalette.Blue2" else "ColorPalette.Blue11",
                                Color(if (isDark) 0xFF2E436E.toInt() else 0xFFD4E2FF.toInt()),
                            )
                        } else {
                            retrieveColor(
                                "Timeline.LinkLabel.backgroundNormal",
                                if (isDark) "ColorPalette.Blue1" else "ColorPalette.Blue12",
                                Color(if (isDark) 0xFF25324D.toInt() else 0xFFEDF3FF.toInt()),
                            )
                        },
                    )
                }

                /**
                 * Returns the button content color
                 */
                @Composable
                fun contentFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> = remember(state, JewelTheme.name) {
                    mutableStateOf(
                        if (!state.isEnabled) {
                            // The palette key is the same for dark and light; only the fixed color
                            // depends on isDark.
                            retrieveColor(
                                "Timeline.LinkLabel.foregroundDisabled",
                                "ColorPalette.Gray8",
                                Color(if (isDark) 0xFF868A91.toInt() else 0xFFA8ADBD.toInt()),
                            )
                        } else {
                            // Any enabled state, including pressed and hovered, gets this one
                            // color; only disabled is told apart.
                            retrieveColor(
                                "Timeline.LinkLabel.foregroundNormal",
                                if (isDark) "ColorPalette.Gray12" else "ColorPalette.Gray1",
                                Color(if (isDark) 0xFFDFE1E5.toInt() else 0xFF000000.toInt()),
                            )
                        },
                    )
                }

                /**
                 * Returns the button border color
                 */
                @Composable
                fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> = remember(state, JewelTheme.name) {
                    mutableStateOf(
                        if (!state.isEnabled) {
                            retrieveColor(
                                "Timeline.LinkLabel.borderDisabled",
                                if (isDark) "ColorPalette.Gray7" else "ColorPalette.Gray7",
                                Color(if (isDark) 0xFF6F737A.toInt() else 0xFF818594.toInt()),
                            )
                        } else if (state.isPressed) {
                            retrieveColor(
                                "Timeline.LinkLabel.borderPressed",
                                if (isDark) "ColorPalette.Blue4" else "ColorPalette.Blue2",
                                Color(if (isDark) 0xFF375FAD.toInt() else 0xFF315FBD.toInt()),
                            )
                        } else if (state.isHovered) {
                            retrieveColor(
                                "Timeline.LinkLabel.borderHovered",
                                if (isDark) "ColorPalette.Blue5" else "ColorPalette.Blue3",
                                Color(if (isDark) 0xFF366ACE.toInt() else 0xFF3369D6.toInt()),
                            )
                        } else {
                            retrieveColor(
                                "Timeline.LinkLabel.borderNormal",
                                if (isDark) "ColorPalette.Blue8" else "ColorPalette.Blue4",
                                Color(if (isDark) 0xFF548AF7.toInt() else 0xFF3574F0.toInt()),
                            )
                        },
                    )
                }

                /**
                 * The icon/image tint
                 */
                @Composable
                fun iconTintFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> = remember(state, JewelTheme.name) {
                    mutableStateOf(
                        if (!state.isEnabled) {
                            retrieveColor(
                                "Timeline.LinkLabel.iconTintDisabled",
                                "ColorPalette.Gray8",
                                Color(if (isDark) 0xFF868A91.toInt() else 0xFFA8ADBD.toInt()),
                            )
                        } else {
                            // Every enabled state resolves through the iconTintPressed key, not
                            // only the pressed one.
                            retrieveColor(
                                "Timeline.LinkLabel.iconTintPressed",
                                if (isDark) "ColorPalette.Gray11" else "ColorPalette.Blue2",
                                Color(if (isDark) 0xFFCED0D6.toInt() else 0xFF6C707E.toInt()),
                            )
                        },
                    )
                }

            }
        }
    }

}
