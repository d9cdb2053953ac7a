/*
 * Supplies Compose colors, sizes, paddings and corner radii for the chat tool window by reading
 * named keys from the current IDE theme and falling back to hardcoded values when a key is absent.
 * Nested objects group these values by screen area, and each property is a composable getter that
 * caches its lookup with remember, keyed on the theme name and, for colors, also on the dark flag.
 * Colors pass from rememberColor to retrieveColor to retrieveColorStrictOrUnspecified, trying the
 * direct key, then a palette key, then a fixed color. The per-state methods return State objects
 * that are recomputed when the button state or theme name changes.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import com.intellij.ui.JBColor
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDp
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

/**
 * Utility object that resolves [java.awt.Color] values from the current Jewel theme and converts
 * them to Compose [Color] values.
 *
 * Uses the current theme to ensure that re-composition happens when the theme changes.
 */
object StudioBotComposeUi {
  /**
   * Chooses the palette key and hardcoded color for the current dark flag, then resolves them once
   * per theme name and dark flag. This means every color getter below does one theme lookup per
   * theme change rather than one per recomposition. The direct key is tried in both branches, and
   * only the fallbacks differ. Because remember is positional, each place in the composition that
   * reads a color getter keeps its own cached slot.
   */
  @Composable
  private fun rememberColor(
    key: String,
    darkFallbackKey: String,
    darkFallback: Color,
    lightFallbackKey: String,
    lightFallback: Color,
  ): Color {
    // Both values are read in the composable body, outside the remember block, so that they can
    // serve as its keys. A change to either one discards the cached color and repeats the lookup.
    val isDark = JewelTheme.isDark
    val themeName = JewelTheme.name
    return remember(themeName, isDark) {
      // Example: in a dark theme with no value for the direct key but a value for the dark palette
      // key, that palette color is returned. If neither key is present, darkFallback is returned
      // as given.
      if (isDark) retrieveColor(key, darkFallbackKey, darkFallback)
      else retrieveColor(key, lightFallbackKey, lightFallback)
    }
  }

  /**
   * Metrics and colors for a generic rounded box. Every member reads its own RoundedCornerBox key
   * first.
   */
  object RoundedCornerBox {
    val cornerSize: CornerSize
      @Composable
      get() {
        // Keyed only on the theme name, so the corner is read once per theme and reused across
        // recompositions. A theme change that keeps the same name does not trigger a re-read.
        val themeName = JewelTheme.name
        return remember(themeName) {
          // CornerSize(4.dp) is the default handed to the arc lookup for when the key yields
          // nothing.
          retrieveArcAsCornerSizeOrDefault("RoundedCornerBox.cornerRadius", CornerSize(4.dp))
        }
      }

    val padding: PaddingValues
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          // The default is 8 dp on every side when the insets key is not defined.
          retrieveInsetsAsPaddingValues("RoundedCornerBox.insets", PaddingValues(all = 8.dp))
        }
      }

    /* Returns color of the rounded corner box border. */
    val border: Color
      /**
       * Border color comes from the direct key first. After that it falls back to Blue3 in dark
       * themes or Blue10 in light themes, and finally to the fixed color for that theme.
       */
      @Composable get() = rememberColor(
          "RoundedCornerBox.borderColor", "ColorPalette.Blue3", Color(0xFF35538F),
          "ColorPalette.Blue10", Color(0xFFC2D6FC))

    /* Returns background color of the rounded corner box. */
    val background: Color
      @Composable get() = rememberColor(
          "RoundedCornerBox.background", "ColorPalette.Blue1", Color(0xFF25324D),
          "ColorPalette.Blue13", Color(0xFFF5F8FE))

    /** Returns text color of the rounded corner box content. */
    val foreground: Color
      @Composable get() = rememberColor(
          "RoundedCornerBox.foreground", "ColorPalette.Gray12", Color(0xFFDFE1E5),
          "ColorPalette.Gray1", Color(0xFF000000))

    /** Returns the border width of the rounded corner box. */
    val borderWidth: Dp
      @Composable get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          // A missing key gives Dp.Unspecified, takeIf turns that into null, and the elvis then
          // supplies 1 dp. Any specified value, including 0 dp, is kept as read.
          retrieveIntAsDpOrUnspecified("RoundedCornerBox.borderWidth").takeIf { !it.isUnspecified }
            ?: 1.dp
        }
      }
  }

  object Onboarding {
    /**
     * Same pattern as RoundedCornerBox but with Onboarding.Box keys. The padding default is 12 dp
     * here instead of 8 dp.
     */
    object Box {
      /* Returns color of the onboarding box border. */
      val border: Color
        /**
         * This border falls back to the same palette keys and fixed colors as Tool.diffModified.
         * Until their direct keys are set, the two always match.
         */
        @Composable get() = rememberColor(
            "Onboarding.Box.borderColor", "ColorPalette.Blue8", Color(0xFF548AF7),
            "ColorPalette.Blue4", Color(0xFF3574F0))

      /* Returns background color of the onboarding box. */
      val background: Color
        /**
         * These fallbacks (Gray1/Gray14 with the same fixed colors) are shared with the bot
         * response, code chunk, query box and thinker backgrounds. Changing either palette key
         * therefore moves all of them whose direct keys are unset.
         */
        @Composable get() = rememberColor(
            "Onboarding.Box.background", "ColorPalette.Gray1", Color(0xFF1E1F22),
            "ColorPalette.Gray14", Color(0xFFFFFFFF))

      /** Returns text color of the onboarding box content. */
      val foreground: Color
        @Composable get() = rememberColor(
            "Onboarding.Box.foreground", "ColorPalette.Gray12", Color(0xFFDFE1E5),
            "ColorPalette.Gray1", Color(0xFF000000))

      /** Returns the border width of the onboarding box. */
      val borderWidth: Dp
        @Composable get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Same width rule as the other borders: unset becomes 1 dp, and a specified value is
            // kept.
            retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth").takeIf { !it.isUnspecified }
              ?: 1.dp
          }
        }

      /* Returns the corner size of the onboarding box. */
      val cornerSize: CornerSize
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            retrieveArcAsCornerSizeOrDefault("Onboarding.Box.cornerRadius", CornerSize(4.dp))
          }
        }

      /* Returns the insets of the onboarding box. */
      val padding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Onboarding box insets default to 12 dp on all sides, wider than the generic rounded
            // box.
            retrieveInsetsAsPaddingValues("Onboarding.Box.insets", PaddingValues(all = 12.dp))
          }
        }
    }
  }

  /**
   * Groups everything in the chat timeline: empty-state sample queries, the message history, the
   * query box, banners, the thinking indicator and the scroll toolbar. A few top-level metrics and
   * colors appear after History.
   */
  object Timeline {
    object EmptyState {
      /**
       * Apart from samplesGapHeight, which reads a Timeline.EmptyState key, every lookup here uses
       * Timeline.LinkLabel keys.
       */
      object SampleChatQuery {
        /** Returns the corner size of the Link item. */
        val cornerSize: CornerSize
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.cornerRadius", CornerSize(4.dp))
            }
          }

        /**
         * Sample query border width uses the Timeline.LinkLabel.borderWidth key and falls back to
         * 1 dp.
         */
        val borderWidth: Dp
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.borderWidth").takeIf {
                !it.isUnspecified
              } ?: 1.dp
            }
          }

        /**
         * Vertical spacing between sample entries, 8 dp when unset.
         */
        val samplesGapHeight: Dp
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveIntAsDpOrUnspecified("Timeline.EmptyState.samplesGapHeight").takeIf {
                !it.isUnspecified
              } ?: 8.dp
            }
          }

        val padding: PaddingValues
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              // The default is 12 dp horizontally and 8 dp vertically. SampleAgentQuery uses the
              // same default.
              retrieveInsetsAsPaddingValues(
                "Timeline.LinkLabel.insets",
                PaddingValues(horizontal = 12.dp, vertical = 8.dp)
              )
            }
          }

        /* Returns the background color of the query item. */
        @Composable
        fun backgroundFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> {
          // Resolves the fill for one interaction state. The cache is keyed on the ButtonState
          // value and the theme name. A change to hovered or pressed yields a different key and
          // recomputes, while recompositions in an unchanged state reuse the same State object.
          val themeName = JewelTheme.name
          return remember(state, themeName) {
            val color =
              when {
                // Pressed is checked before hovered, so a state that is both gets the pressed
                // fill. Enabled is not checked in this method, so a disabled state gets the same
                // fill as an enabled one with the same flags.
                state.isPressed ->
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundPressed",
                    if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray10",
                    if (isDark) Color(0xFF4E5157) else Color(0xFFD3D5DB)
                  )
                // Hovered falls back to Gray4 in dark themes and Gray11 in light themes, one step
                // from both the pressed and the normal keys.
                state.isHovered ->
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundHovered",
                    if (isDark) "ColorPalette.Gray4" else "ColorPalette.Gray11",
                    if (isDark) Color(0xFF43454A) else Color(0xFFDFE1E5)
                  )
                else ->
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundNormal",
                    if (isDark) "ColorPalette.Gray3" else "ColorPalette.Gray12",
                    if (isDark) Color(0xFF393B40) else Color(0xFFEBECF0)
                  )
              }
            // The value is wrapped in mutableStateOf inside remember, so the returned State object
            // is stable for a given key set. It is never written afterwards, so a new color
            // arrives only as a new State object when the state or the theme name changes.
            mutableStateOf(color)
          }
        }

        /* Returns the foreground color of the query item. */
        @Composable
        fun contentFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> {
          // The cache is keyed on state and theme name, the same as backgroundFor.
          val themeName = JewelTheme.name
          return remember(state, themeName) {
            val color =
              when {
                // Only the enabled flag matters for text color, so pressed and hovered share the
                // normal foreground. The disabled fallback key is Gray8 in both themes, so only
                // the hardcoded last resort differs between dark and light.
                !state.isEnabled ->
                  retrieveColor(
                    "Timeline.LinkLabel.foregroundDisabled",
                    "ColorPalette.Gray8",
                    if (isDark) Color(0xFF868A91) else Color(0xFFA8ADBD)
                  )
                else ->
                  retrieveColor(
                    "Timeline.LinkLabel.foregroundNormal",
                    if (isDark) "ColorPalette.Gray12" else "ColorPalette.Gray1",
                    if (isDark) Color(0xFFDFE1E5) else Color(0xFF000000)
                  )
              }
            mutableStateOf(color)
          }
        }

        @Composable
        fun borderFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> {
          // The cache is keyed on the ButtonState value and the theme name, like the other
          // per-state lookups.
          val themeName = JewelTheme.name
          return remember(state, themeName) {
            val color =
              when {
                // Pressed and hovered share one border color, and enabled is not checked. A
                // disabled state therefore shows the normal or hovered border depending on its
                // other flags.
                state.isPressed || state.isHovered ->
                  retrieveColor(
                    "Timeline.LinkLabel.borderHovered",
                    if (isDark) "ColorPalette.Gray6" else "ColorPalette.Gray8",
                    if (isDark) Color(0xFF5A5D63) else Color(0xFFA8ADBD)
                  )
                else ->
                  retrieveColor(
                    "Timeline.LinkLabel.borderNormal",
                    if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray9",
                    if (isDark) Color(0xFF4E5157) else Color(0xFFC9CCD6)
                  )
              }
            mutableStateOf(color)
          }
        }
      }

      /**
       * Counterpart for agent-mode sample entries, reading Timeline.LinkLabel.AgentMode keys. Its
       * corner default is 6 dp, and it defines no foreground or gap value of its own.
       */
      object SampleAgentQuery {
        val cornerSize: CornerSize
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.AgentMode.cornerRadius", CornerSize(6.dp))
            }
          }

        val borderWidth: Dp
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              // Border width falls back to 1 dp when the AgentMode border width key is unset.
              retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.AgentMode.borderWidth")
                .takeIf { !it.isUnspecified } ?: 1.dp
            }
          }

        val padding: PaddingValues
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveInsetsAsPaddingValues(
                "Timeline.LinkLabel.AgentMode.insets",
                PaddingValues(horizontal = 12.dp, vertical = 8.dp)
              )
            }
          }

        @Composable
        fun backgroundFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> {
          // Keyed on state and theme name, so each interaction change builds a fresh State object.
          val themeName = JewelTheme.name
          return remember(state, themeName) {
            val color =
              when {
                // Unlike the chat query variant, disabled is checked first here. A disabled entry
                // keeps the disabled fill even while pressed or hovered, and that fill falls back
                // to gray palette keys instead of purple ones.
                !state.isEnabled ->
                  retrieveColor(
                    "Timeline.LinkLabel.AgentMode.backgroundDisabled",
                    if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                    if (isDark) Color(0xFF4E5157) else Color(0xFFEBECF0)
                  )
                // Pressed takes precedence over hovered, matching the chat query ordering.
                state.isPressed ->
                  retrieveColor(
                    "Timeline.LinkLabel.AgentMode.backgroundPressed",
                    if (isDark) "ColorPalette.Purple3" else "ColorPalette.Purple8",
                    if (isDark) Color(0xFF433358) else Color(0xFFEFE5FF)
                  )
                // Hovered uses the purple keys one step away from both the pressed and the normal
                // keys in each theme.
                state.isHovered ->
                  retrieveColor(
                    "Timeline.LinkLabel.AgentMode.backgroundHovered",
                    if (isDark) "ColorPalette.Purple2" else "ColorPalette.Purple9",
                    if (isDark) Color(0xFF3B3147) else Color(0xFFF5EDFF)
                  )
                else ->
                  retrieveColor(
                    "Timeline.LinkLabel.AgentMode.backgroundNormal",
                    if (isDark) "ColorPalette.Purple1" else "ColorPalette.Purple10",
                    if (isDark) Color(0xFF2F2936) else Color(0xFFFAF5FF)
                  )
              }
            mutableStateOf(color)
          }
        }

        @Composable
        fun borderFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> {
          val themeName = JewelTheme.name
          return remember(state, themeName) {
            val color =
              when {
                // Border fallbacks use high-numbered purple keys in dark themes and low-numbered
                // ones in light themes, the reverse of the background branches above. Pressed and
                // hovered share one border here as well.
                state.isPressed || state.isHovered ->
                  retrieveColor(
                    "Timeline.LinkLabel.AgentMode.borderHovered",
                    if (isDark) "ColorPalette.Purple9" else "ColorPalette.Purple3",
                    if (isDark) Color(0xFFB589EC) else Color(0xFF7444D4)
                  )
                else ->
                  retrieveColor(
                    "Timeline.LinkLabel.AgentMode.borderNormal",
                    if (isDark) "ColorPalette.Purple8" else "ColorPalette.Purple4",
                    if (isDark) Color(0xFFA571E6) else Color(0xFF834DF0)
                  )
              }
            mutableStateOf(color)
          }
        }
      }
    }

    /**
     * Spacing and padding for the message list, with nested styling for bot and user messages.
     */
    object History {
      /** Returns the vertical gap height between messages in the history. */
      val messageGapHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // The gap between whole messages defaults to 8 dp.
            retrieveIntAsDpOrUnspecified("Timeline.messageGap").takeIf { !it.isUnspecified } ?: 8.dp
          }
        }

      /** Returns the vertical gap height between chunks of a single message in the history. */
      val chunkGapHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // The gap between chunks of one message defaults to 12 dp, read from
            // Timeline.chunkGap.
            retrieveIntAsDpOrUnspecified("Timeline.chunkGap").takeIf { !it.isUnspecified } ?: 12.dp
          }
        }

      /** Returns the content padding of the chat history. */
      val contentPadding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // History padding defaults to 8 dp on all sides.
            retrieveInsetsAsPaddingValues("Timeline.History.padding", PaddingValues(all = 8.dp))
          }
        }

      object Message {
        /* Returns the bot avatar size in the message. */
        val avatarSize: Dp
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              // The avatar size defaults to 32 dp when the key is unset.
              retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize").takeIf { !it.isUnspecified }
                ?: 32.dp
            }
          }

        /**
         * This reads Timeline.Message.chunksGap, a different key from History.chunkGapHeight,
         * which reads Timeline.chunkGap. Both default to 12 dp, so the two values match only until
         * a theme sets one of them.
         */
        val chunksGapHeight: Dp
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveIntAsDpOrUnspecified("Timeline.Message.chunksGap").takeIf { !it.isUnspecified }
                ?: 12.dp
            }
          }

        val columnPadding: PaddingValues
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              // Declared on Message but reads a BotResponse key. The default is 12 dp at the start
              // and 8 dp on the other sides.
              retrieveInsetsAsPaddingValues(
                "Timeline.Message.BotResponse.columnInsets",
                PaddingValues(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
              )
            }
          }

        /**
         * Styling for bot responses: the outer block plus citation, file usage, tool and code
         * chunk sub-blocks.
         */
        object BotResponse {
          /* Returns background color of the message block in the history. */
          val background: Color
            @Composable get() = rememberColor(
                "Timeline.Message.BotResponse.background", "ColorPalette.Gray1", Color(0xFF1E1F22),
                "ColorPalette.Gray14", Color(0xFFFFFFFF))

          /* Returns the border corner size of the message block in the history. */
          val cornerRadius: CornerSize
            @Composable
            get() {
              val themeName = JewelTheme.name
              return remember(themeName) {
                // The corner default is 20 dp, the same as UserQuestion.cornerRadius, though each
                // reads its own key.
                retrieveArcAsCornerSizeOrDefault(
                  "Timeline.Message.BotResponse.cornerRadius", CornerSize(20.dp))
              }
            }

          /* Returns the padding of the message content view. */
          val padding: PaddingValues
            @Composable
            get() {
              val themeName = JewelTheme.name
              return remember(themeName) {
                // Bottom padding defaults to 14 dp, while the other sides default to 8 dp.
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.BotResponse.insets",
                  PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 14.dp),
                )
              }
            }

          object Citations {
            /* Returns background color of the citation block in the message. */
            val background: Color
              /**
               * Citations and FileUsage backgrounds share the Gray2/Gray13 fallbacks and fixed
               * colors, so they resolve alike unless their direct keys differ.
               */
              @Composable get() = rememberColor(
                  "Timeline.Message.BotResponse.Citations.background", "ColorPalette.Gray2",
                  Color(0xFF2B2D30), "ColorPalette.Gray13", Color(0xFFF7F8FA))

            /* Returns the border corner size of the citation block in the message. */
            val cornerRadius: CornerSize
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  // Citation block corners default to 8 dp, the same as the file usage block.
                  retrieveArcAsCornerSizeOrDefault(
                    "Timeline.Message.BotResponse.Citations.cornerRadius", CornerSize(8.dp))
                }
              }

            /* Returns the inner padding of the citation block in the message. */
            val innerPadding: PaddingValues
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  retrieveInsetsAsPaddingValues(
                      "Timeline.Message.BotResponse.Citations.insets", PaddingValues(all = 8.dp))
                }
              }
          }

          object FileUsage {
            /* Returns background color of the file usage block in the message. */
            val background: Color
              @Composable get() = rememberColor(
                  "Timeline.Message.BotResponse.FileUsage.background", "ColorPalette.Gray2",
                  Color(0xFF2B2D30), "ColorPalette.Gray13", Color(0xFFF7F8FA))

            /* Returns the border corner size of the file usage block in the message. */
            val cornerRadius: CornerSize
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  // File usage corners default to 8 dp. This object defines no padding of its own.
                  retrieveArcAsCornerSizeOrDefault(
                      "Timeline.Message.BotResponse.FileUsage.cornerRadius", CornerSize(8.dp))
                }
              }
          }

          /**
           * Tool-block styling. Its cornerSize is a plain Dp read through the int lookup, unlike
           * the CornerSize values that other objects read from arc keys.
           */
          object Tool {
            /* Returns the foreground color of the tool border and text. */
            val foregroundColor: Color
              /**
               * In dark themes the text falls back to a higher gray than the border, and in light
               * themes to a lower one.
               */
              @Composable get() = rememberColor(
                  "Timeline.Message.BotResponse.Tool.foregroundColor", "ColorPalette.Gray9",
                  Color(0xFF9DA0A8), "ColorPalette.Gray6", Color(0xFF6C707E))

            /* Returns the border color of the tool block in the message. */
            val borderColor: Color
              /**
               * These border fallbacks are identical to CodeChunk.borderColor and
               * FloatingActionBar.borderColor.
               */
              @Composable get() = rememberColor(
                  "Timeline.Message.BotResponse.Tool.borderColor", "ColorPalette.Gray5",
                  Color(0xFF4E5157), "ColorPalette.Gray9", Color(0xFFC9CCD6))

            /* Returns the corner size of the tool block in the message. */
            val cornerSize: Dp
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  // The tool block corner falls back to 6 dp when the key is missing, and any
                  // specified value is kept.
                  retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.Tool.cornerSize")
                    .takeIf { !it.isUnspecified }
                    ?: 6.dp
                }
              }

            /* Returns the border width of the tool block in the message. */
            val borderWidth: Dp
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  // The tool block border is 1 dp unless the theme sets the key.
                  retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.Tool.borderWidth")
                    .takeIf { !it.isUnspecified }
                    ?: 1.dp
                }
              }

            // Colors
            val diffPlus: Color
              /**
               * The three diff colors fall back to Green, Red and Blue palette keys: number 8 in
               * dark themes and number 4 in light themes.
               */
              @Composable get() = rememberColor(
                  "Timeline.Message.BotResponse.Tool.diffPlus", "ColorPalette.Green8",
                  Color(0xFF73BD79), "ColorPalette.Green4", Color(0xFF208A3C))
            val diffMinus: Color
              @Composable get() = rememberColor(
                  "Timeline.Message.BotResponse.Tool.diffMinus", "ColorPalette.Red8",
                  Color(0xFFE37774), "ColorPalette.Red4", Color(0xFFDB3B4B))
            val diffModified: Color
              /**
               * The fallbacks match Onboarding.Box.border exactly.
               */
              @Composable get() = rememberColor(
                  "Timeline.Message.BotResponse.Tool.diffModified", "ColorPalette.Blue8",
                  Color(0xFF548AF7), "ColorPalette.Blue4", Color(0xFF3574F0))
          }

          object CodeChunk {
            /** Returns the padding of code fragment block in the message. */
            val padding: PaddingValues
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  // Code chunk padding defaults to 6 dp horizontally and 4 dp vertically.
                  retrieveInsetsAsPaddingValues(
                    "Timeline.Message.BotResponse.CodeChunk.padding",
                    PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                  )
                }
              }

            /** Returns the border corner size of the code fragment in the message. */
            val cornerSize: CornerSize
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  // Code chunk corners default to 6 dp, the same as the tool block corner.
                  retrieveArcAsCornerSizeOrDefault(
                    "Timeline.Message.BotResponse.CodeChunk.cornerRadius",
                    CornerSize(6.dp),
                  )
                }
              }

            /** Returns the border color of the code fragment in the message. */
            val borderColor: Color
              @Composable get() {
                // Uses the same Gray5/Gray9 fallbacks and fixed colors as the tool border.
                return rememberColor(
                  "Timeline.Message.BotResponse.CodeChunk.borderColor",
                  "ColorPalette.Gray5",
                  Color(0xFF4E5157),
                  "ColorPalette.Gray9",
                  Color(0xFFC9CCD6),
                )
              }

            /** Returns the background color of the code fragment in the message. */
            val backgroundColor: Color
              @Composable get() {
                // Uses the same Gray1/Gray14 fallbacks as the other white-or-near-black
                // backgrounds in this object.
                return rememberColor(
                  "Timeline.Message.BotResponse.CodeChunk.backgroundColor",
                  "ColorPalette.Gray1",
                  Color(0xFF1E1F22),
                  "ColorPalette.Gray14",
                  Color(0xFFFFFFFF),
                )
              }

            /** Returns the border width of the code fragment in the message. */
            val borderWidth: Dp
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  // The border width defaults to 1 dp when unset.
                  retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.CodeChunk.borderWidth")
                    .takeIf { !it.isUnspecified }
                    ?: 1.dp
                }
              }
          }
        }

        /**
         * Styling for the user's own message. Its theme keys use the UserQuery segment rather than
         * the object's name.
         */
        object UserQuestion {
          val padding: PaddingValues
            @Composable
            get() {
              val themeName = JewelTheme.name
              return remember(themeName) {
                // User message padding defaults to 8 dp horizontally and 4 dp vertically.
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.insets",
                  PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                )
              }
            }

          val editColumnPadding: PaddingValues
            @Composable
            get() {
              val themeName = JewelTheme.name
              return remember(themeName) {
                // Only start padding is given a default (8 dp). The other sides default to 0
                // unless the theme sets them.
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.edit.columnInsets",
                  PaddingValues(start = 8.dp),
                )
              }
            }

          val chipColor: Color
            /**
             * Reads QueryBar.pillColor with the same fallbacks as QueryBox.chipColor, so both
             * resolve to the same color within a theme.
             */
            @Composable get() = rememberColor(
                "QueryBar.pillColor", "ColorPalette.Gray4", Color(0xFF43454A),
                "ColorPalette.Gray11", Color(0xFFDFE1E5))

          val hoveredBackground: Color
            /**
             * The fallbacks match the normal background of the sample chat query entries.
             */
            @Composable get() = rememberColor(
                "Timeline.Message.UserQuery.hovered.background", "ColorPalette.Gray3",
                Color(0xFF393B40), "ColorPalette.Gray12", Color(0xFFEBECF0))

          val cornerRadius: CornerSize
            @Composable
            get() {
              val themeName = JewelTheme.name
              return remember(themeName) {
                // User message corners default to 20 dp.
                retrieveArcAsCornerSizeOrDefault(
                  "Timeline.Message.UserQuery.cornerRadius", CornerSize(20.dp))
              }
            }

          object FloatingActionBar {
            val borderColor: Color
              /**
               * Uses the same border fallbacks as the tool and code chunk borders.
               */
              @Composable get() = rememberColor(
                  "Timeline.Message.UserQuery.FloatingActionBar.borderColor", "ColorPalette.Gray5",
                  Color(0xFF4E5157), "ColorPalette.Gray9", Color(0xFFC9CCD6))

            val borderWidth: Dp
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  // Width comes from Timeline.Message.UserQuery.borderWidth, a key without the
                  // FloatingActionBar segment that the color and padding keys of this object use.
                  retrieveIntAsDpOrUnspecified("Timeline.Message.UserQuery.borderWidth")
                    .takeIf { !it.isUnspecified }
                    ?: 1.dp
                }
              }

            val padding: PaddingValues
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  // The action bar padding defaults to 2 dp on all sides.
                  retrieveInsetsAsPaddingValues(
                    "Timeline.Message.UserQuery.FloatingActionBar.insets",
                    PaddingValues(all = 2.dp),
                  )
                }
              }
          }
        }
      }
    }

    /* Returns the gap height between the chat history and the query box. */
    val historyQueryBoxGapHeight: Dp
      /**
       * Declared on Timeline itself, after the nested objects. The gap between history and query
       * box defaults to 8 dp.
       */
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight").takeIf {
            !it.isUnspecified
          } ?: 8.dp
        }
      }

    /* Returns the background color of chat history. */
    val background: Color
      /**
       * Timeline background falls back to Gray2 in dark themes and Gray12 in light themes.
       */
      @Composable get() = rememberColor(
          "Timeline.background", "ColorPalette.Gray2", Color(0xFF2B2D30),
          "ColorPalette.Gray12", Color(0xFFEBECF0))

    /* Returns the divider color of chat history. */
    val dividerColor: Color
      /**
       * In light themes the divider falls back to the same Gray12 key and fixed color as the
       * timeline background. The two only differ there if a theme sets one of the direct keys.
       */
      @Composable get() = rememberColor(
          "Timeline.dividerColor", "ColorPalette.Gray3", Color(0xFF393B40),
          "ColorPalette.Gray12", Color(0xFFEBECF0))

    /**
     * Sizes and colors for the input box: text area bounds, padding, chip colors, completion popup
     * widths, drop overlay colors and stop button colors.
     */
    object QueryBox {
      /** Returns the maximum height of the input area in the composing area. */
      val maxTextAreaHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Delegates to the internal function so tests can read the same value without a
            // composition. The getter only adds per-theme caching.
            maxTextAreaHeight()
          }
        }

      @VisibleForTesting
      internal fun maxTextAreaHeight(): Dp {
        // Reads the theme on every call with no caching. Returns 200 dp when
        // QueryBar.maxTextAreaHeight is unset.
        return retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight").takeIf {
          !it.isUnspecified
        } ?: 200.dp
      }

      /** Returns the minimum height of the input area in the composing area. */
      val minTextAreaHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Cached per theme name like the maximum, and also delegating to the testable
            // function.
            minTextAreaHeight()
          }
        }

      @VisibleForTesting
      internal fun minTextAreaHeight(): Dp {
        // Returns 50 dp when unset. It is read independently of the maximum, and no ordering
        // between the two is applied here.
        return retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight").takeIf {
          !it.isUnspecified
        } ?: 50.dp
      }

      /** Returns the border width of the composing. */
      val borderWidth: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Query box border width falls back to 1 dp.
            retrieveIntAsDpOrUnspecified("QueryBar.borderWidth").takeIf { !it.isUnspecified } ?: 1.dp
          }
        }

      /** Returns the insets of the composing area. */
      val padding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Defaults are 12 dp start and end, 0 dp top and 6 dp bottom.
            retrieveInsetsAsPaddingValues(
              "QueryBar.insets",
              PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 6.dp),
            )
          }
        }

      /* Returns the height of the gap between text area and the toolbar. */
      val textToolbarGapHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Gap between text area and toolbar defaults to 4 dp.
            retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight").takeIf {
              !it.isUnspecified
            } ?: 4.dp
          }
        }

      /* Returns the corner radius of the composing area. */
      val cornerSize: CornerSize
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Query box corners default to 4 dp.
            retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp))
          }
        }

      /* Returns background of the composing area. */
      val background: Color
        @Composable get() = rememberColor(
            "QueryBar.background", "ColorPalette.Gray1", Color(0xFF1E1F22),
            "ColorPalette.Gray14", Color(0xFFFFFFFF))

      val borderColor: Color
        // Border falls back to Gray3 in dark themes and Gray11 in light themes.
        @Composable get() = rememberColor(
            "QueryBar.borderColor", "ColorPalette.Gray3", Color(0xFF393B40),
            "ColorPalette.Gray11", Color(0xFFDFE1E5))

      /** Returns the color for the context chip. */
      val chipColor: Color
        @Composable get() = rememberColor(
            "QueryBar.pillColor", "ColorPalette.Gray4", Color(0xFF43454A),
            "ColorPalette.Gray11", Color(0xFFDFE1E5))

      /** Returns the hover color for the context chip. */
      val chipColorHover: Color
        // Chip normal, hovered and pressed colors step down one palette number at a time: Gray4,
        // Gray3, Gray2 in dark themes and Gray11, Gray10, Gray9 in light themes.
        @Composable get() = rememberColor(
            "QueryBar.pillColor.hovered", "ColorPalette.Gray3", Color(0xFF393B40),
            "ColorPalette.Gray10", Color(0xFFD3D5DB))

      /** Returns the pressed color for the context chip. */
      val chipColorPressed: Color
        @Composable get() = rememberColor(
            "QueryBar.pillColor.pressed", "ColorPalette.Gray2", Color(0xFF2B2D30),
            "ColorPalette.Gray9", Color(0xFFC9CCD6))

      /** Returns the maximum width of the completion popup. */
      val completionPopupMaxWidth: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Tries the maxWidth key, then the width key, then 750 dp. Example: with maxWidth
            // unset and width set to 600, the result is 600 dp. With both unset, it is 750 dp.
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.maxWidth")
              .takeIf { !it.isUnspecified }
              ?: retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width")
                  .takeIf { !it.isUnspecified }
              ?: 750.dp
          }
        }

      /** Returns the minimum width of the completion popup. */
      val completionPopupMinWidth: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Minimum popup width defaults to 250 dp and is read independently of the maximum.
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.minWidth").takeIf {
              !it.isUnspecified
            } ?: 250.dp
          }
        }

      /** Returns the background color of the drop overlay. */
      val dropOverlayBackgroundColor: Color
        // Overlay background falls back to Blue1 in dark themes and Blue12 in light themes.
        @Composable get() = rememberColor(
            "QueryBar.dropOverlay.backgroundColor", "ColorPalette.Blue1", Color(0xFF25324D),
            "ColorPalette.Blue12", Color(0xFFEDF3FF))

      /** Returns the border color of the drop overlay. */
      val dropOverlayBorderColor: Color
        // Both themes use the Blue5 fallback key, so the dark flag only changes the result when
        // that key is also missing and the fixed colors are used.
        @Composable get() = rememberColor(
            "QueryBar.dropOverlay.borderColor", "ColorPalette.Blue5", Color(0xFF366ACE),
            "ColorPalette.Blue5", Color(0xFF4682FA))

      /** Returns the foreground color of the drop overlay. */
      val dropOverlayForegroundColor: Color
        // The light fallback matches dropOverlayBorderColor's light fallback. The dark fallback
        // uses Blue8 instead.
        @Composable get() = rememberColor(
            "QueryBar.dropOverlay.foregroundColor", "ColorPalette.Blue8", Color(0xFF548AF7),
            "ColorPalette.Blue5", Color(0xFF4682FA))

      // Nested under QueryBox, but every key begins with Timeline.StopButton.
      object StopButton {
        /** Returns the normal background color of the stop buttons. */
        val background: Color
          @Composable get() = rememberColor(
              "Timeline.StopButton.backgroundNormal", "ColorPalette.Red2", Color(0xFF472B2B),
              "ColorPalette.Red10", Color(0xFFFFEBEC))

        /** Returns the hovered background color of the stop buttons. */
        val backgroundHovered: Color
          @Composable get() = rememberColor(
              "Timeline.StopButton.backgroundHovered", "ColorPalette.Red3", Color(0xFF5E3838),
              "ColorPalette.Red9", Color(0xFFFAD4D8))

        /** Returns the border color of the stop buttons. */
        val border: Color
          // Border fallbacks are identical to those of background, so the border blends into the
          // fill unless the direct keys differ.
          @Composable get() = rememberColor(
              "Timeline.StopButton.border", "ColorPalette.Red2", Color(0xFF472B2B),
              "ColorPalette.Red10", Color(0xFFFFEBEC))
      }
    }

    object FreeTierPrivacyPolicyBanner {
      /** Returns the content padding of the privacy policy banner. */
      val padding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Banner padding defaults to 12 dp horizontally and 0 dp vertically.
            retrieveInsetsAsPaddingValues(
              "FreeTierPrivacyPolicyBanner.insets",
              PaddingValues(horizontal = 12.dp),
            )
          }
        }
    }

    object ExperimentalNotice {
      /** Returns the content padding of experimental notice in the chat window. */
      val padding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Defaults are 12 dp start and end, 0 dp top and 8 dp bottom.
            retrieveInsetsAsPaddingValues(
              "ExperimentalNotice.insets",
              PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp),
            )
          }
        }
    }

    /**
     * Styling for the thinking indicator block.
     */
    object Thinker {
      val outerPadding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Outer padding defaults to 20 dp horizontally and nothing vertically.
            retrieveInsetsAsPaddingValues(
              "Timeline.Thinker.outerPadding",
              PaddingValues(horizontal = 20.dp),
            )
          }
        }

      val innerPadding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Defaults are 8 dp start and 6 dp on the other sides.
            retrieveInsetsAsPaddingValues(
                "Timeline.Thinker.innerPadding",
                PaddingValues(start = 8.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            )
          }
        }

      val background: Color
        @Composable
        get() {
          // Uses the same Gray1/Gray14 fallbacks as the bot response background.
          return rememberColor(
            "Timeline.Thinker.background",
            "ColorPalette.Gray1",
            Color(0xFF1E1F22),
            "ColorPalette.Gray14",
            Color(0xFFFFFFFF),
          )
        }

      val cornerRadius: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Unlike the other Dp getters, this passes 8 dp straight to the library lookup as its
            // default instead of filtering an unspecified result.
            retrieveIntAsDp(
              "Timeline.Thinker.cornerRadius",
              8.dp,
            )
          }
        }
    }

    object FloatingScrollToolbar {
      /** Returns the border color of the floating scroll toolbar buttons. */
      val border: Color
        /**
         * Reads ScrollButton keys but falls back exactly as RoundedCornerBox.border does.
         */
        @Composable get() = rememberColor(
            "ScrollButton.borderColor", "ColorPalette.Blue3", Color(0xFF35538F),
            "ColorPalette.Blue10", Color(0xFFC2D6FC))

      /* Returns the background color of the floating scroll toolbar buttons. */
      val background: Color
        /**
         * Falls back exactly as RoundedCornerBox.background does.
         */
        @Composable get() = rememberColor(
            "ScrollButton.background", "ColorPalette.Blue1", Color(0xFF25324D),
            "ColorPalette.Blue13", Color(0xFFF5F8FE))

      val pressedBackground: Color
        /**
         * The pressed fill falls back to Blue2 in dark themes and Blue12 in light themes.
         */
        @Composable get() = rememberColor(
            "ScrollButton.pressedBackground", "ColorPalette.Blue2", Color(0xFF2E436E),
            "ColorPalette.Blue12", Color(0xFFEDF3FF))

      val hoveredBackground: Color
        /**
         * In dark themes the hovered fill shares the Blue3 fallback with the border, so the two
         * match there unless a direct key is set.
         */
        @Composable get() = rememberColor(
            "ScrollButton.hoveredBackground", "ColorPalette.Blue3", Color(0xFF35538F),
            "ColorPalette.Blue11", Color(0xFFD4E2FF))
    }
  }

  /**
   * Colors for a dialog outside the timeline.
   */
  object AdvertiserDialog {
    val background: Color
      @Composable get() = rememberColor(
          "AdvertiserDialog.background", "ColorPalette.Gray2", Color(0xFF2B2D30),
          "ColorPalette.Gray14", Color(0xFFFFFFFF))

    val imageBorder: Color
      /**
       * Image border falls back to Gray3 in dark themes and Gray12 in light themes.
       */
      @Composable get() = rememberColor(
          "AdvertiserDialog.imageBorder", "ColorPalette.Gray3", Color(0xFF393B40),
          "ColorPalette.Gray12", Color(0xFFEBECF0))
  }

  /**
   * A common helper for retrieving the color values from Intellij theme. If the direct key is not
   * found, it attempts to use fallback key and finally returns the hardcoded default.
   */
  private fun retrieveColor(key: String, fallbackKey: String?, fallback: Color): Color =
    retrieveColorStrictOrUnspecified(key = key).takeOrElse {
      // takeOrElse runs this block only when the direct key gave Color.Unspecified. A null
      // fallbackKey skips the palette lookup entirely. Example: with the direct key unset and the
      // palette key set, the palette color is used. With both unset, the palette lookup is
      // Unspecified, takeIf yields null, and the fixed color is returned.
      fallbackKey?.let { retrieveColorStrictOrUnspecified(key = it) }?.takeIf { it.isSpecified }
        ?: fallback
    }

  /**
   * A common helper for strictly retrieving the color values from Intellij theme. If the color is
   * not found, [Color.Unspecified] is returned.
   */
  private fun retrieveColorStrictOrUnspecified(key: String): Color {
    // Only an AssertionError is turned into Color.Unspecified. Any other exception from the lookup
    // or the conversion reaches the caller.
    return try {
      // The marker color is passed as the default to JBColor.get.
      JBColor.get(key, JBColor.marker("JEWEL_JBCOLOR_MARKER")).toComposeColor()
    } catch (e: AssertionError) {
      // Color.Unspecified is the signal that retrieveColor checks before moving to its next
      // fallback.
      Color.Unspecified
    }
  }
}
