/*
 * Resolves the colours, sizes, corner radii and paddings for the bot's Compose UI from the current
 * IDE look-and-feel, and uses built-in defaults when a key is absent. Every colour goes through
 * rememberColor. It picks the dark or light fallback pair and calls retrieveColor, which tries the
 * primary key, then a palette key, then a literal Color; retrieveColorStrictOrUnspecified does
 * each single lookup. Dimensions call the Jewel bridge helpers directly and swap in a default when
 * the result is unspecified. Each property getter except Tool.foregroundColor caches its lookup
 * with remember, keyed on the theme name (plus dark mode for colours), so it must be read inside a
 * composition and is recomputed only when the theme changes.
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
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import org.jetbrains.jewel.ui.component.ButtonState
import org.jetbrains.annotations.VisibleForTesting
import com.intellij.ui.JBColor
import org.jetbrains.jewel.bridge.retrieveIntAsDp
import org.jetbrains.jewel.bridge.toComposeColor


/**
 * Holds the theme-aware colour, size and spacing lookups for the bot banner.
 * Each lookup is remembered against the current theme so that it is only
 * recomputed when the theme changes. The nested objects group the banner variants.
 */
object StudioBotComposeUi {

  /**
   * Shared entry point for every two-mode colour property. Only the pair matching the current mode
   * is passed on, so in a dark theme the light fallback key and default are never read. For
   * example, Info.border in a light theme tries "Banner.Info.borderColor", then
   * "ColorPalette.Blue10", and finally its light literal. The result is cached until either the
   * theme name or the dark flag changes.
   */
  @Composable
  private fun rememberColor(
    key: String,
    darkFallbackKey: String,
    darkDefault: Color,
    lightFallbackKey: String,
    lightDefault: Color,
  ): Color {
    // Both theme values are read before remember so they can act as its keys. The lambda runs on
    // first composition and again only after one of the keys changes; recompositions in between
    // return the cached Color.
    val isDark = JewelTheme.isDark
    val name = JewelTheme.name
    return remember(name, isDark) {
      if (isDark) {
        retrieveColor(key, darkFallbackKey, darkDefault)
      } else {
        retrieveColor(key, lightFallbackKey, lightDefault)
      }
    }
  }

  /**
   * Groups banner styling. The dimensions declared directly here (border width, gaps, corner size,
   * padding) are shared by every variant. The nested Preview, Info, Notice, Warning and Error
   * objects each supply their own border, background and foreground colours.
   */
  object BannerPanel {

    /**
     * Colours for the preview variant. iconTint passes exactly the same key, fallback keys and
     * defaults as border, so for a given theme the icon and the border always resolve to the same
     * colour.
     */
    object Preview {

      val border: Color
        @Composable
        get() = rememberColor(
          "Banner.Preview.borderColor",
          "ColorPalette.Purple8", Color(0xFFA571E6),
          "ColorPalette.Purple4", Color(0xFF834DF0),
        )

      /**
       * The primary key is the same as Info.background's, so a theme that defines it colours both
       * variants alike. Only when that key is missing do the purple fallbacks here differ from
       * Info's blue ones.
       */
      val background: Color
        @Composable
        get() = rememberColor(
          "Banner.Info.background",
          "ColorPalette.Purple1", Color(0xFF2F2936),
          "ColorPalette.Purple10", Color(0xFFFAF5FF),
        )

      val foreground: Color
        @Composable
        get() = rememberColor(
          "Banner.Info.foreground",
          "ColorPalette.Gray12", Color(0xFFDFE1E5),
          "ColorPalette.Gray1", Color(0xFF000000),
        )

      val iconTint: Color
        @Composable
        get() = rememberColor(
          "Banner.Preview.borderColor",
          "ColorPalette.Purple8", Color(0xFFA571E6),
          "ColorPalette.Purple4", Color(0xFF834DF0),
        )
    }

    /**
     * retrieveIntAsDpOrUnspecified yields Dp.Unspecified when the key has no value, and takeOrElse
     * replaces that with 1.dp; a theme value such as 2 comes through as 2.dp instead. The cache is
     * keyed only on the theme name because the value does not depend on dark mode.
     */
    val borderWidth: Dp
      @Composable
      get() {
        val name = JewelTheme.name
        return remember(name) {
          retrieveIntAsDpOrUnspecified("Banner.borderWidth").takeOrElse { 1.dp }
        }
      }

    /** Gap between the icon and the text. */
    val iconTextGap: Dp
      /**
       * Defaults to 8.dp when the theme defines no Banner.iconTextGap.
       */
      @Composable
      get() {
        val name = JewelTheme.name
        return remember(name) {
          retrieveIntAsDpOrUnspecified("Banner.iconTextGap").takeOrElse { 8.dp }
        }
      }

    /** Gap between the title and the text. */
    val titleTextGap: Dp
      /**
       * Uses the same 8.dp default as iconTextGap but its own key, so a theme can tune the two
       * gaps separately.
       */
      @Composable
      get() {
        val name = JewelTheme.name
        return remember(name) {
          retrieveIntAsDpOrUnspecified("Banner.titleTextGap").takeOrElse { 8.dp }
        }
      }

    /**
     * Unlike the Dp lookups, the arc helper takes its default as an argument and returns
     * CornerSize(4.dp) when Banner.Info.cornerRadius is not set. Because it lives on BannerPanel
     * itself, every banner variant uses this single radius.
     */
    val cornerSize: CornerSize
      @Composable
      get() {
        val name = JewelTheme.name
        return remember(name) {
          retrieveArcAsCornerSizeOrDefault("Banner.Info.cornerRadius", CornerSize(4.dp))
        }
      }

    /** Padding around the banner's content. */
    val padding: PaddingValues
      /**
       * PaddingValues(8.dp) is the default used when Banner.insets is absent; a single Dp argument
       * applies to all four sides.
       */
      @Composable
      get() {
        val name = JewelTheme.name
        return remember(name) {
          retrieveInsetsAsPaddingValues("Banner.insets", PaddingValues(8.dp))
        }
      }

    /**
     * Blue variant. In each mode a palette key is tried before the literal default, so a theme
     * that overrides the palette entry wins over the constants written here.
     */
    object Info {

      val border: Color
        @Composable
        get() = rememberColor(
          "Banner.Info.borderColor",
          "ColorPalette.Blue3", Color(0xFF35538F),
          "ColorPalette.Blue10", Color(0xFFC2D6FC),
        )

      val background: Color
        @Composable
        get() = rememberColor(
          "Banner.Info.background",
          "ColorPalette.Blue1", Color(0xFF25324D),
          "ColorPalette.Blue13", Color(0xFFF5F8FE),
        )

      val foreground: Color
        @Composable
        get() = rememberColor(
          "Banner.Info.foreground",
          "ColorPalette.Gray12", Color(0xFFDFE1E5),
          "ColorPalette.Gray1", Color(0xFF000000),
        )
    }

    /**
     * Purple variant. Its dark border falls back to Purple7, while Preview's dark border falls
     * back to Purple8. Background and foreground use the same fallbacks as Preview.
     */
    object Notice {

      val border: Color
        @Composable
        get() = rememberColor(
          "Banner.Notice.borderColor",
          "ColorPalette.Purple7", Color(0xFF955AE0),
          "ColorPalette.Purple4", Color(0xFF834DF0),
        )

      val background: Color
        @Composable
        get() = rememberColor(
          "Banner.Notice.background",
          "ColorPalette.Purple1", Color(0xFF2F2936),
          "ColorPalette.Purple10", Color(0xFFFAF5FF),
        )

      val foreground: Color
        @Composable
        get() = rememberColor(
          "Banner.Notice.foreground",
          "ColorPalette.Gray12", Color(0xFFDFE1E5),
          "ColorPalette.Gray1", Color(0xFF000000),
        )
    }
    /**
     * Yellow variant. Its foreground uses the same grey fallbacks as every other banner variant,
     * so when the theme has no Banner.Warning.* keys only the border and background set it apart.
     */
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
        @Composable
        get() =
          rememberColor(
            "Banner.Warning.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )
    }

    /**
     * Red variant, resolved through the same three-step key cascade as the other variants.
     */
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
        @Composable
        get() =
          rememberColor(
            "Banner.Error.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )
    }
  }

  /**
   * Styling for the onboarding box. Unlike the banner, its dimensions sit inside Box next to its
   * colours rather than one level up.
   */
  object Onboarding {

    object Box {
      val border: Color
        @Composable
        get() =
          rememberColor(
            "Onboarding.Box.borderColor",
            "ColorPalette.Blue8",
            Color(0xFF548AF7),
            "ColorPalette.Blue4",
            Color(0xFF3574F0),
          )

      /**
       * Dark mode falls back to Gray1 and light mode to Gray14. The literals are tried only if
       * those palette keys are also missing.
       */
      val background: Color
        @Composable
        get() =
          rememberColor(
            "Onboarding.Box.background",
            "ColorPalette.Gray1",
            Color(0xFF1E1F22),
            "ColorPalette.Gray14",
            Color(0xFFFFFFFF),
          )

      val foreground: Color
        @Composable
        get() =
          rememberColor(
            "Onboarding.Box.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )

      // Re-read from the theme whenever the theme name changes.
      val borderWidth: Dp
        @Composable
        get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth").takeOrElse { 1.dp }
        }

      /**
       * The theme name is read inline as the remember key. This works the same way as the banner
       * getters, which first store the name in a local.
       */
      val cornerSize: CornerSize
        @Composable
        get() = remember(JewelTheme.name) {
            retrieveArcAsCornerSizeOrDefault("Onboarding.Box.cornerRadius", CornerSize(4.dp))
        }

      /**
       * Defaults to 12.dp on all four sides, against 8.dp for the banner's padding.
       */
      val padding: PaddingValues
        @Composable
        get() = remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues("Onboarding.Box.insets", PaddingValues(12.dp))
        }
    }
  }

  /**
   * Styling for the chat timeline, nested by component. History covers the message list and its
   * parts, EmptyState the sample queries, and QueryBox the input bar. Several smaller banners and
   * the floating scroll toolbar follow.
   */
  object Timeline {
    val background: Color
      @Composable
      get() =
        rememberColor(
          "Timeline.background",
          "ColorPalette.Gray2",
          Color(0xFF2B2D30),
          "ColorPalette.Gray12",
          Color(0xFFEBECF0),
        )

    /**
     * Defaults to 8.dp when Timeline.historyQueryBoxGapHeight is not set.
     */
    val historyQueryBoxGapHeight: Dp
      @Composable
      get() = remember(JewelTheme.name) {
        retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight").takeOrElse { 8.dp }
      }

    /**
     * Spacing for the message list. messageGapHeight defaults to 8.dp and chunkGapHeight to 12.dp,
     * each read from its own Timeline key.
     */
    object History {
      val messageGapHeight: Dp
        @Composable
        get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("Timeline.messageGap").takeOrElse { 8.dp }
        }
      /**
       * Uses the same remember-plus-takeOrElse pattern as above, written on one line; the key is
       * Timeline.chunkGap.
       */
      val chunkGapHeight: Dp @Composable get() = remember(JewelTheme.name) {
        retrieveIntAsDpOrUnspecified("Timeline.chunkGap").takeOrElse { 12.dp }
      }

      /**
       * Default padding of 8.dp on all sides when Timeline.History.padding is absent.
       */
      val contentPadding: PaddingValues @Composable get() = remember(JewelTheme.name) {
        retrieveInsetsAsPaddingValues("Timeline.History.padding", PaddingValues(8.dp))
      }

      /**
       * Per-message layout. The avatar size defaults to 32.dp, and BotResponse and UserQuestion
       * hold the styling for each kind of message.
       */
      object Message {
        val avatarSize: Dp @Composable get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize").takeOrElse { 32.dp }
        }

        /**
         * The default sets only start, top and end, so its bottom inset is 0.dp unless the theme's
         * columnInsets supply one.
         */
        val columnPadding: PaddingValues @Composable get() = remember(JewelTheme.name) {
          retrieveInsetsAsPaddingValues(
            "Timeline.Message.BotResponse.columnInsets",
            PaddingValues(start = 12.dp, top = 8.dp, end = 8.dp)
          )
        }

        /**
         * Reads Timeline.Message.chunksGap, a different key from History.chunkGapHeight's
         * Timeline.chunkGap, although both default to 12.dp.
         */
        val chunksGapHeight: Dp @Composable get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("Timeline.Message.chunksGap").takeOrElse { 12.dp }
        }

        object BotResponse {
          /**
           * The .toInt() turns the Long literal into an Int, which selects the Color(Int)
           * constructor; other properties pass the Long straight to Color(Long). For these fully
           * opaque ARGB literals both forms give the same colour.
           */
          val background: Color @Composable get() = rememberColor("Timeline.Message.BotResponse.background", "ColorPalette.Gray1", Color(0xFF1E1F22.toInt()), "ColorPalette.Gray14", Color(0xFFFFFFFF.toInt()))

          /**
           * Defaults to CornerSize(20.dp), the largest default radius in this object.
           */
          val cornerRadius: CornerSize @Composable get() = remember(JewelTheme.name) {
            retrieveArcAsCornerSizeOrDefault("Timeline.Message.BotResponse.cornerRadius", CornerSize(20.dp))
          }

          /**
           * The four positional arguments are start, top, end and bottom. The default is therefore
           * 8.dp on three sides and 14.dp below the content.
           */
          val padding: PaddingValues @Composable get() = remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.insets", PaddingValues(8.dp, 8.dp, 8.dp, 14.dp))
          }

          /**
           * A card nested inside a bot response, with its own background, an 8.dp default corner
           * radius and 8.dp inner padding.
           */
          object VerifiedResponse {
            val background: Color @Composable get() = rememberColor("Timeline.Message.BotResponse.VerifiedResponse.background", "ColorPalette.Gray3", Color(0xFF393B40.toInt()), "ColorPalette.Gray12", Color(0xFFEBECF0.toInt()))

            val cornerRadius: CornerSize @Composable get() = remember(JewelTheme.name) {
              retrieveArcAsCornerSizeOrDefault("Timeline.Message.BotResponse.VerifiedResponse.cornerRadius", CornerSize(8.dp))
            }

            val innerPadding: PaddingValues @Composable get() = remember(JewelTheme.name) {
              retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.VerifiedResponse.insets", PaddingValues(8.dp))
            }
          }
                    /**
                     * Styling for tool-call output inside a bot response. diffPlus falls back to
                     * green palette entries and diffMinus to red ones, each through its own
                     * Timeline.Message.Tool key.
                     */
                    object Tool {
                        // The tool calls' secondary text (notes beside a call) in the theme's info color.
                        val foregroundColor: Color
                            /**
                             * Read directly from the theme's global colours without remember, so
                             * each access reflects the current theme with no cached copy.
                             */
                            @Composable
                            get() = JewelTheme.globalColors.text.info

                        // Tool output shares the code chunk border color.
                        val borderColor: Color
                            /**
                             * Uses the same key, fallback keys and defaults as
                             * CodeChunk.borderColor and
                             * UserQuestion.FloatingActionBar.borderColor, so all three resolve to
                             * one colour for a given theme.
                             */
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
                                retrieveIntAsDpOrUnspecified("Banner.borderWidth").takeOrElse { 1.dp }
                            }

                        /**
                         * In dark mode this tries Timeline.Message.Tool.diffPlus, then
                         * ColorPalette.Green8, then the literal; light mode uses Green4 in place
                         * of Green8.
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

                        /**
                         * Same cascade as diffPlus, with Red8 in dark mode and Red4 in light mode
                         * as the palette fallbacks.
                         */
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
                    /**
                     * FileUsage and Citations use identical background fallbacks (Gray2 in dark
                     * mode, Gray13 in light mode) and an 8.dp corner default, and differ only in
                     * their primary keys. Citations adds inner padding.
                     */
                    object FileUsage {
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

                        /**
                         * Defaults to CornerSize(8.dp) when the Citations corner radius key is
                         * absent.
                         */
                        val cornerRadius: CornerSize
                            @Composable
                            get() = remember(JewelTheme.name) {
                                retrieveArcAsCornerSizeOrDefault(
                                    "Timeline.Message.BotResponse.Citations.cornerRadius",
                                    CornerSize(8.dp)
                                )
                            }

                        /**
                         * Defaults to 8.dp on all sides when
                         * Timeline.Message.BotResponse.Citations.insets is absent.
                         */
                        val innerPadding: PaddingValues
                            @Composable
                            get() = remember(JewelTheme.name) {
                                retrieveInsetsAsPaddingValues(
                                    "Timeline.Message.BotResponse.Citations.insets",
                                    PaddingValues(8.dp)
                                )
                            }
                    }
          object CodeChunk {
            val padding
              @Composable
              @JvmName("getPadding")
              get() =
                remember(JewelTheme.name) {
                  // The default gives 6.dp left and right and 4.dp above and below.
                  retrieveInsetsAsPaddingValues(
                    "Timeline.Message.BotResponse.CodeChunk.padding",
                    PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                  )
                }

            val cornerSize
              @Composable
              @JvmName("getCornerSize")
              get() =
                remember(JewelTheme.name) {
                  // Named arguments make the key and the 6.dp default explicit.
                  retrieveArcAsCornerSizeOrDefault(
                    key = "Timeline.Message.BotResponse.CodeChunk.cornerRadius",
                    default = CornerSize(size = 6.dp),
                  )
                }

            /**
             * Written with Long literals, unlike Tool.borderColor's .toInt() form, but it resolves
             * to the same colour because the keys and values match.
             */
            val borderColor
              @Composable
              @JvmName("getBorderColor")
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.CodeChunk.borderColor",
                  darkFallbackKey = "ColorPalette.Gray5",
                  darkDefault = Color(0xff4e5157),
                  lightFallbackKey = "ColorPalette.Gray9",
                  lightDefault = Color(0xffc9ccd6),
                )

            /**
             * Reads its own CodeChunk.borderWidth key and falls back to 1.dp when that key is
             * unspecified.
             */
            val borderWidth
              @Composable
              @JvmName("getBorderWidth")
              get() =
                remember(JewelTheme.name) {
                  retrieveIntAsDpOrUnspecified(
                      "Timeline.Message.BotResponse.CodeChunk.borderWidth"
                    )
                    .takeOrElse { 1.dp }
                }

            /**
             * The light default is Color.White rather than a hex literal; the dark fallback key is
             * Gray1.
             */
            val backgroundColor
              @Composable
              @JvmName("getBackgroundColor")
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.CodeChunk.backgroundColor",
                  darkFallbackKey = "ColorPalette.Gray1",
                  darkDefault = Color(0xff1e1f22),
                  lightFallbackKey = "ColorPalette.Gray14",
                  lightDefault = Color.White,
                )
          }
        }
        /**
         * Styling for the user's own messages. The default padding is 8.dp horizontal and 4.dp
         * vertical when Timeline.Message.UserQuery.insets is absent.
         */
        object UserQuestion {
          val padding
            @Composable
            @JvmName("getPadding")
            get() =
              remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.insets",
                  PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                )
              }

          /**
           * Shares the primary key QueryBar.pillColor with QueryBox.chipColor, so a theme that
           * sets it colours both. Without it they fall back differently: Gray4 here against Gray3
           * there in dark mode, and Gray11 in light mode for both.
           */
          val chipColor
            @Composable
            @JvmName("getChipColor")
            get() =
              rememberColor(
                key = "QueryBar.pillColor",
                darkFallbackKey = "ColorPalette.Gray4",
                darkDefault = Color(0xff43454a),
                lightFallbackKey = "ColorPalette.Gray11",
                lightDefault = Color(0xffdfe1e5),
              )

          /**
           * The border colour here uses the same key and fallbacks as the code chunk border.
           */
          object FloatingActionBar {
            val borderColor
              @Composable
              @JvmName("getBorderColor")
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.CodeChunk.borderColor",
                  darkFallbackKey = "ColorPalette.Gray5",
                  darkDefault = Color(0xff4e5157),
                  lightFallbackKey = "ColorPalette.Gray9",
                  lightDefault = Color(0xffc9ccd6),
                )

            val borderWidth
              @Composable
              @JvmName("getBorderWidth")
              get() =
                remember(JewelTheme.name) {
                  retrieveIntAsDpOrUnspecified("Banner.borderWidth").takeOrElse { 1.dp }
                }
          }
        }
      }
    }
    /**
     * Spacing and interaction-state colours for the sample queries. SampleChatQuery and
     * SampleAgentQuery expose parallel members but read separate theme keys. Their pressed,
     * hovered and resting colours fall back to blue and purple palette entries respectively, and
     * both use grey when disabled.
     */
    object EmptyState {
      /**
       * Defaults to 16.dp when Timeline.EmptyState.blurbSamplesGapHeight is unspecified.
       */
      val blurbSamplesGapHeight
        @Composable
        @JvmName("getBlurbSamplesGapHeight")
        get() =
          remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.EmptyState.blurbSamplesGapHeight")
              .takeOrElse { 16.dp }
          }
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
                     * Tests value.value for NaN instead of calling takeOrElse. Dp.Unspecified is
                     * backed by NaN, so the result is the same: a missing key gives 8.dp, and a
                     * theme value of 6 gives 6.dp.
                     */
                    @Composable
                    get() =
                        remember(JewelTheme.name) {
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
                     * Defaults to CornerSize(12.dp) from the shared
                     * Timeline.LinkLabel.cornerRadius key.
                     */
                    @Composable
                    get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.cornerRadius", CornerSize(12.dp)) }

                /**
                 *  Sample query border width
                 *  @key Timeline.LinkLabel.borderWidth
                 */
                val borderWidth: Dp
                    /**
                     * Same NaN check as samplesGapHeight, falling back to 1.dp.
                     */
                    @Composable
                    get() = remember(JewelTheme.name) {
                        retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.borderWidth").let { value ->
                            if (!value.value.isNaN()) value else 1.dp
                        }
                    }

                /**
                 *  Sample query gap width between the label text and the arrow
                 *  @key Timeline.LinkLabel.textArrowGap
                 */
                val textArrowGapWidth: Dp
                    /**
                     * Same NaN check, falling back to 4.dp between the label and its arrow.
                     */
                    @Composable
                    get() = remember(JewelTheme.name) {
                        retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.textArrowGap").let { value ->
                            if (!value.value.isNaN()) value else 4.dp
                        }
                    }

                /**
                 *  Insets for sample queries.
                 *  @key Timeline.LinkLabel.insets
                 */
                val padding: PaddingValues
                    /**
                     * The default is 10.dp horizontal and 4.dp vertical.
                     */
                    @Composable
                    get() = remember(JewelTheme.name) {
                        retrieveInsetsAsPaddingValues("Timeline.LinkLabel.insets", PaddingValues(horizontal = 10.dp, vertical = 4.dp))
                    }

                /** Returns the button background color */
                @Composable
                fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> = remember(state, JewelTheme.name) {
                    // The order of the branches sets priority: disabled wins over pressed, and
                    // pressed over hovered, so an enabled button that is both pressed and hovered
                    // gets the pressed colour. The dark flag only picks the fallback key and the
                    // literal; the primary key is the same in both modes. The State is recreated
                    // whenever the button state or the theme name changes.
                    mutableStateOf(
                        if (!state.isEnabled) {
                            retrieveColor(
                                "Timeline.LinkLabel.backgroundDisabled",
                                if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                                Color(if (isDark) 0xFF4E5157.toInt() else 0xFFEBECF0.toInt()),
                            )
                        } else if (state.isPressed) {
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
                    // There are only two outcomes: disabled, or every enabled state, pressed and
                    // hovered included, which gets the normal foreground. In the disabled branch
                    // the fallback key is Gray8 in both modes and only the literal depends on
                    // isDark.
                    mutableStateOf(
                        if (!state.isEnabled) {
                            retrieveColor(
                                "Timeline.LinkLabel.foregroundDisabled",
                                "ColorPalette.Gray8",
                                Color(if (isDark) 0xFF868A91.toInt() else 0xFFA8ADBD.toInt()),
                            )
                        } else {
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
                    // Same priority order as backgroundFor. For example, in a dark theme a hovered
                    // but unpressed enabled button tries Timeline.LinkLabel.borderHovered, then
                    // ColorPalette.Blue5, then its dark literal.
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
                    // As in contentFor, only enabled and disabled are told apart, so hover and
                    // press never change the tint.
                    mutableStateOf(
                        if (!state.isEnabled) {
                            retrieveColor(
                                "Timeline.LinkLabel.iconTintDisabled",
                                "ColorPalette.Gray8",
                                Color(if (isDark) 0xFF868A91.toInt() else 0xFFA8ADBD.toInt()),
                            )
                        } else {
                            retrieveColor(
                                "Timeline.LinkLabel.iconTintPressed",
                                if (isDark) "ColorPalette.Gray11" else "ColorPalette.Blue2",
                                Color(if (isDark) 0xFFCED0D6.toInt() else 0xFF6C707E.toInt()),
                            )
                        },
                    )
                }

            }

      /** Layout and theme scaling parameters for sample agent query links. */
      object SampleAgentQuery {

        /** Vertical gap between stacked sample query items. */
        val samplesGap: Dp
          /**
           * Named key argument; falls back to 10.dp when the AgentMode samples gap is unspecified.
           */
          @Composable
          get() {
            val theme = JewelTheme.name
            return remember(theme) {
              retrieveIntAsDpOrUnspecified(
                  key = "Timeline.EmptyState.AgentMode.samplesGapHeight")
                .takeOrElse { 10.dp }
            }
          }

        /** Corner radius for the query item link label background. */
        val cornerSize: CornerSize
          /**
           * Defaults to CornerSize(8.dp), smaller than SampleChatQuery's 12.dp default.
           */
          @Composable
          get() {
            val theme = JewelTheme.name

            return remember(theme) {
              retrieveArcAsCornerSizeOrDefault(
                  key = "Timeline.LinkLabel.AgentMode.cornerRadius", default = CornerSize(8.dp))
            }
          }

        /** Border width for the query item link label. */
        val borderWidth: Dp
          /**
           * Uses its own AgentMode border width key and falls back to 1.dp.
           */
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
          /**
           * Reads the AgentMode textArrowGap key and defaults to 4.dp, the same default as
           * SampleChatQuery.textArrowGapWidth.
           */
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
          /**
           * The default is 10.dp horizontal and 8.dp vertical, taller than the chat sample
           * padding's 4.dp vertical.
           */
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
          // Same priority as SampleChatQuery.backgroundFor, written as a when: the first true
          // condition wins, so disabled overrides pressed and pressed overrides hovered. The
          // default Color is passed positionally after the named key and fallbackKey, which Kotlin
          // accepts because it sits in that parameter's own position.
          val theme = JewelTheme.name

          return remember(state, theme) {
            mutableStateOf(
              when {
                !state.isEnabled -> {
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.backgroundDisabled",
                    fallbackKey =
                      if (isDark) "ColorPalette.Gray5"
                      else "ColorPalette.Gray12",
                    if (isDark) Color(0xFF4E5157.toInt())
                    else Color(0xFFEBECF0.toInt())
                  )
                }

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
          // The disabled branch uses Gray8 as the fallback in both modes; every enabled state
          // falls through to the normal foreground.
          val theme = JewelTheme.name
          return remember(state, theme) {
            mutableStateOf(
              when {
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
          // For example, in a light theme with an enabled, hovered button this tries
          // Timeline.LinkLabel.AgentMode.borderHovered, then ColorPalette.Purple3, then the light
          // literal.
          val theme = JewelTheme.name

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
          // The enabled branch uses the same fallback keys and literals as borderFor's resting
          // branch. So when no AgentMode keys are defined, an enabled icon matches the resting
          // border colour.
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

        /**
         * Input bar styling: padding, text area height bounds, border, chip colours in three
         * interaction states, completion popup width and the stop button colours. The default
         * padding is 12.dp start and end, 0.dp top and 6.dp bottom.
         */
        object QueryBox {
            val padding: PaddingValues @Composable get() = remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues("QueryBar.insets", PaddingValues(12.dp, 0.dp, 12.dp, 6.dp))
            }
            val minTextAreaHeight: Dp @Composable get() = remember(JewelTheme.name) { minTextAreaHeight() }
            /**
             * takeIf keeps the looked-up Dp only when it is not NaN (Dp.Unspecified); otherwise
             * the elvis yields 50.dp. A theme value of 60 therefore gives 60.dp.
             */
            @VisibleForTesting
            internal fun minTextAreaHeight(): Dp {
                return retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight")
                    .takeIf { !it.value.isNaN() } ?: 50.dp
            }
            /**
             * Cached per theme name in the same way as minTextAreaHeight.
             */
            val maxTextAreaHeight: Dp @Composable get() = remember(JewelTheme.name) { maxTextAreaHeight() }
            /**
             * Same NaN test as minTextAreaHeight, with a 200.dp default.
             */
            @VisibleForTesting
            internal fun maxTextAreaHeight(): Dp {
                return retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight")
                    .takeIf { !it.value.isNaN() } ?: 200.dp
            }
            /**
             * The takeIf-and-elvis form gives the same result as takeOrElse elsewhere; the default
             * is 1.dp.
             */
            val borderWidth: Dp @Composable get() = remember(JewelTheme.name) {
                retrieveIntAsDpOrUnspecified("QueryBar.borderWidth")
                    .takeIf { !it.value.isNaN() } ?: 1.dp
            }
            /**
             * Gap between the text area and the toolbar, 4.dp by default.
             */
            val textToolbarGapHeight: Dp @Composable get() = remember(JewelTheme.name) {
                retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight")
                    .takeIf { !it.value.isNaN() } ?: 4.dp
            }
            val cornerSize: CornerSize @Composable get() = remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp))
            }
            /**
             * The dark fallback is Gray1 and the light fallback Gray14, the same pair used by
             * Onboarding.Box.background and CodeChunk.backgroundColor.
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
             * Together with chipColorHover and chipColorPressed this gives the chip three states.
             * Each moves one palette step: Gray3, Gray4, Gray5 in dark mode and Gray11, Gray10,
             * Gray9 in light mode.
             */
            val chipColor: Color @Composable get() = rememberColor(
                "QueryBar.pillColor",
                "ColorPalette.Gray3",
                Color(0xFF393B40.toInt()),
                "ColorPalette.Gray11",
                Color(0xFFDFE1E5.toInt()),
            )
            /** The chip's colour while the pointer is over it. */
            val chipColorHover: Color @Composable get() = rememberColor(
                "QueryBar.pillColor.hover",
                "ColorPalette.Gray4",
                Color(0xFF43454A.toInt()),
                "ColorPalette.Gray10",
                Color(0xFFD3D5DB.toInt()),
            )
            /** The chip's colour while it is pressed. */
            val chipColorPressed: Color @Composable get() = rememberColor(
                "QueryBar.pillColor.pressed",
                "ColorPalette.Gray5",
                Color(0xFF4E5157.toInt()),
                "ColorPalette.Gray9",
                Color(0xFFC9CCD6.toInt()),
            )

            /**
             * Falls back to 450.dp when QueryBar.CompletionPopup.width is unspecified.
             */
            val completionPopupWidth: Dp @Composable get() = remember(JewelTheme.name) {
                retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width")
                    .takeIf { !it.value.isNaN() } ?: 450.dp
            }

            /**
             * Stop button colors.
             */
            object StopButton {
                /**
                 * background and border share the same fallback keys and literals. So unless the
                 * theme sets one of their primary keys, both resolve to the same colour.
                 */
                val background: Color @Composable get() = rememberColor(
                    "Timeline.StopButton.backgroundNormal",
                    "ColorPalette.Red2",
                    Color(0xFF472B2B.toInt()),
                    "ColorPalette.Red10",
                    Color(0xFFFFEBEC.toInt()),
                )
                /**
                 * Hovered state, falling back to Red3 in dark mode and Red9 in light mode.
                 */
                val backgroundHovered: Color @Composable get() = rememberColor(
                    "Timeline.StopButton.backgroundHovered",
                    "ColorPalette.Red3",
                    Color(0xFF5E3838.toInt()),
                    "ColorPalette.Red9",
                    Color(0xFFFAD4D8.toInt()),
                )
                val border: Color @Composable get() = rememberColor(
                    "Timeline.StopButton.border",
                    "ColorPalette.Red2",
                    Color(0xFF472B2B.toInt()),
                    "ColorPalette.Red10",
                    Color(0xFFFFEBEC.toInt()),
                )
            }
        }

    /**
     * The default sets start, end and bottom, so the top inset is 0.dp unless the theme's insets
     * say otherwise.
     */
    object ExperimentalNotice {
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

    /**
     * Reads the same ExperimentalNotice.insets key as ExperimentalNotice.padding, so a theme value
     * applies to both. Only the fallback differs: 12.dp horizontal with no vertical padding.
     */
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

    /**
     * The outer padding defaults to 20.dp on the left and right only.
     */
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
        /**
         * The default is 8.dp start, 4.dp top, 6.dp end and 4.dp bottom.
         */
        @Composable
        get() =
          remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              key = "Timeline.QueryStateBanner.innerPadding",
              default = PaddingValues(start = 8.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
            )
          }

      val background: Color

        @Composable get() = rememberColor("Timeline.QueryStateBanner.background", "ColorPalette.Gray1", Color(0xFF1E1F22), "ColorPalette.Gray14", Color(0xFFFFFFFF))
      /**
       * A plain Dp rather than the CornerSize used by the other radii. It is read with
       * retrieveIntAsDp, which takes 8.dp as its default argument.
       */
      val cornerRadius: Dp
        @Composable get() = remember(JewelTheme.name) { retrieveIntAsDp("Timeline.QueryStateBanner.cornerRadius", 8.dp) }
    }

    /**
     * Colours for the floating scroll button in its resting, pressed and hovered states. In dark
     * mode the hovered background uses the same fallback key and literal as the border.
     */
    object FloatingScrollToolbar {
      val border: Color @Composable get() = rememberColor("ScrollButton.borderColor", "ColorPalette.Blue3", Color(0xFF35538F), "ColorPalette.Blue10", Color(0xFFC2D6FC))

      val background: Color @Composable get() = rememberColor("ScrollButton.background", "ColorPalette.Blue1", Color(0xFF25324D), "ColorPalette.Blue13", Color(0xFFF5F8FE))

      val pressedBackground: Color @Composable get() = rememberColor("ScrollButton.pressedBackground", "ColorPalette.Blue2", Color(0xFF2E436E), "ColorPalette.Blue12", Color(0xFFEDF3FF))

      val hoveredBackground: Color @Composable get() = rememberColor("ScrollButton.hoveredBackground", "ColorPalette.Blue3", Color(0xFF35538F), "ColorPalette.Blue11", Color(0xFFD4E2FF))
    }
  }

  /**
   * Two colours for the dialog: its background and the border around its image.
   */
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
            // Defaults to CornerSize(8.dp) when Unsupported.Banner.cornerSize is not set.
            retrieveArcAsCornerSizeOrDefault(
              key = "Unsupported.Banner.cornerSize",
              default = CornerSize(8.dp),
            )
          }
    }
  }

  private fun retrieveColor(key: String, fallbackKey: String?, default: Color): Color {
    // First, try to get the color from the primary key.
    // retrieveColorStrictOrUnspecified returns Color.Unspecified when the key can't be resolved.
    val primaryColor = retrieveColorStrictOrUnspecified(key)
    // Color.Unspecified is the only signal for a missing key, so any specified colour, even a
    // fully transparent one, is returned as found.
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
   * Looks up the key through JBColor with a marker colour as the second argument and converts the
   * result to a Compose Color. An AssertionError from that call becomes Color.Unspecified, so
   * retrieveColor can move on to the next key. Other exceptions are not caught and reach the
   * composable that asked for the colour.
   */
  private fun retrieveColorStrictOrUnspecified(key: String): Color {
    return try {
      JBColor.get(key, JBColor.marker("JEWEL_JBCOLOR_MARKER")).toComposeColor()
    } catch (e: AssertionError) {
      Color.Unspecified
    }
  }
}

