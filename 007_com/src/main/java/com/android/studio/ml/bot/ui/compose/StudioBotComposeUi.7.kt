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
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

/**
 * Helpers to retrieve UI parameters from the current theme. Each value is remembered per theme
 * name, so it is looked up again when the theme changes.
 */
object StudioBotComposeUi {

  /** Sub-tokens for the Timeline section. */
  object Timeline {

    /** Sub-tokens for the Empty State rendering in the Timeline. */
    object EmptyState {

      /** Layout and theme scaling parameters for sample agent query links. */
      object SampleAgentQuery {

        /** Vertical gap between stacked sample query items. */
        val samplesGap: Dp
          @Composable
          get() {
            val theme = JewelTheme.name
            // Remembered per theme name, so the key is looked up once per theme instead of on
            // every recomposition.
            return remember(theme) {
              // When the lookup returns Dp.Unspecified, takeOrElse substitutes 10.dp. Any
              // specified value, including 0.dp, is kept as is.
              retrieveIntAsDpOrUnspecified(
                  key = "Timeline.EmptyState.AgentMode.samplesGapHeight")
                .takeOrElse { 10.dp }
            }
          }

        /** Corner radius for the query item link label background. */
        val cornerSize: CornerSize
          @Composable
          get() {
            val theme = JewelTheme.name

            // The default is handed to the lookup itself rather than applied afterwards with
            // takeOrElse.
            return remember(theme) {
              retrieveArcAsCornerSizeOrDefault(
                  key = "Timeline.LinkLabel.AgentMode.cornerRadius", default = CornerSize(8.dp))
            }
          }

        /** Border width for the query item link label. */
        val borderWidth: Dp
          @Composable
          get() {
            val theme = JewelTheme.name
            return remember(theme) {
              retrieveIntAsDpOrUnspecified(
                  key = "Timeline.LinkLabel.AgentMode.borderWidth")
                .takeOrElse { 1.dp }
            }
          }

        /** Horizontal gap between the query item text and its icon. */
        val iconGapWidth: Dp
          @Composable
          get() {
            val theme = JewelTheme.name
            return remember(theme) {
              retrieveIntAsDpOrUnspecified(
                  key = "Timeline.LinkLabel.AgentMode.textArrowGap")
                .takeOrElse { 4.dp }
            }
          }

        /** Internal padding for the query item link label. */
        val padding: PaddingValues
          @Composable
          get() {
            val theme = JewelTheme.name
            return remember(theme) {
              retrieveInsetsAsPaddingValues(
                  key = "Timeline.LinkLabel.AgentMode.insets",
                  default = PaddingValues(horizontal = 10.dp, vertical = 8.dp))
            }
          }

        /** Background color for the query item link label based on interaction state. */
        @Composable
        fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          val theme = JewelTheme.name

          // Keyed on the button state and the theme name only. isDark is read when one of those
          // keys changes, so one State is built per distinct pair rather than on every
          // recomposition.
          return remember(state, theme) {
            // This State is never written here. A change of state or theme creates a new State
            // object, so a caller holding an earlier instance keeps the earlier color.
            mutableStateOf(
              when {
                // Disabled is checked first, so a disabled label keeps its disabled color even
                // while pressed or hovered.
                !state.isEnabled -> {
                  // The hex literals exceed Int range and are Longs. toInt() keeps their low 32
                  // bits as ARGB. For example, 0xFF000000 (4278190080) becomes -16777216, which is
                  // still opaque black.
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.backgroundDisabled",
                    fallbackKey =
                      if (isDark) "ColorPalette.Gray5"
                      else "ColorPalette.Gray12",
                    if (isDark) Color(0xFF4E5157.toInt())
                    else Color(0xFFEBECF0.toInt())
                  )
                }

                // Pressed comes before hovered, so a label that is both hovered and pressed gets
                // the pressed color.
                state.isPressed -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.backgroundPressed",
                    fallbackKey =
                      if (isDark) "ColorPalette.Purple3"
                      else "ColorPalette.Purple8",
                    if (isDark) Color(0xFF433358.toInt())
                    else Color(0xFFEFE5FF.toInt())
                  )
                }

                state.isHovered -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.backgroundHovered",
                    fallbackKey =
                      if (isDark) "ColorPalette.Purple2"
                      else "ColorPalette.Purple9",
                    if (isDark) Color(0xFF3B3147.toInt())
                    else Color(0xFFF5EDFF.toInt())
                  )
                }

                else -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.backgroundNormal",
                    fallbackKey =
                      if (isDark) "ColorPalette.Purple1"
                      else "ColorPalette.Purple10",
                    if (isDark) Color(0xFF2F2936.toInt())
                    else Color(0xFFFAF5FF.toInt())
                  )
                }
              }
            )
          }
        }

        /** Text and icon content color for the query item link label. */
        @Composable
        fun contentFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          val theme = JewelTheme.name
          // Same caching rule as the background: one State per state and theme name pair, with
          // isDark read only when that pair changes.
          return remember(state, theme) {
            mutableStateOf(
              when {
                // Only the disabled state has its own content color. Pressed and hovered use the
                // normal foreground.
                !state.isEnabled -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.foregroundDisabled",
                    fallbackKey = "ColorPalette.Gray8",
                    if (isDark) Color(0xFF868A91.toInt())
                    else Color(0xFFA8ADBD.toInt())
                  )
                }
                else -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.foregroundNormal",
                    fallbackKey =
                      if (isDark) "ColorPalette.Gray12"
                      else "ColorPalette.Gray1",
                    if (isDark) Color(0xFFDFE1E5.toInt())
                    else Color(0xFF000000.toInt())
                  )
                }
              }
            )
          }
        }

        /** Border color for the query item link label based on interaction state. */
        @Composable
        fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          val theme = JewelTheme.name

          // Same precedence as the background: disabled, then pressed, then hovered, then normal.
          return remember(state, theme) {
            mutableStateOf(
              when {
                !state.isEnabled -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.borderDisabled",
                    fallbackKey =
                      if (isDark) "ColorPalette.Gray7"
                      else "ColorPalette.Gray7",
                    if (isDark) Color(0xFF6F737A.toInt())
                    else Color(0xFF818594.toInt())
                  )
                }

                state.isPressed -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.borderPressed",
                    fallbackKey =
                      if (isDark) "ColorPalette.Purple4"
                      else "ColorPalette.Purple2",
                    if (isDark) Color(0xFF583D7A.toInt())
                    else Color(0xFF643CB8.toInt())
                  )
                }

                state.isHovered -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.borderHovered",
                    fallbackKey =
                      if (isDark) "ColorPalette.Purple5"
                      else "ColorPalette.Purple3",
                    if (isDark) Color(0xFF6C469C.toInt())
                    else Color(0xFF7444D4.toInt())
                  )
                }

                else -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.borderNormal",
                    fallbackKey =
                      if (isDark) "ColorPalette.Purple8"
                      else "ColorPalette.Purple4",
                    if (isDark) Color(0xFFA571E6.toInt())
                    else Color(0xFF834DF0.toInt())
                  )
                }
              }
            )
          }
        }

        /** Icon tint color: one color when disabled, another for every enabled state. */
        @Composable
        fun iconTintFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          val theme = JewelTheme.name
          return remember(state, theme) {
            mutableStateOf(
              when {
                !state.isEnabled -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.iconTintDisabled",
                    fallbackKey =
                      if (isDark) "ColorPalette.Purple4"
                      else "ColorPalette.Purple8",
                    if (isDark) Color(0xFF583D7A.toInt())
                    else Color(0xFFEFE5FF.toInt())
                  )
                }
                else -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.iconTintPressed",
                    fallbackKey =
                      if (isDark) "ColorPalette.Purple8"
                      else "ColorPalette.Purple4",
                    if (isDark) Color(0xFFA571E6.toInt())
                    else Color(0xFF834DF0.toInt())
                  )
                }
              }
            )
          }
        }
      }
    }
  }
}
