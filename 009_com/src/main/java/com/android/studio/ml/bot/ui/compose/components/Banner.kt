/*
 * Draws a banner panel in the Jewel-themed Compose UI. The panel is a content row framed above and
 * below by horizontal dividers. rememberBannerStyle builds and caches the style, and DefaultBanner
 * reads that style's border color, border width and background for the dividers and the row.
 * Inside the row, the caller's icon sits on the left, the content and optional action links fill
 * the middle, and a dismiss button appears on the right only when a callback is given.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.styling.BannerColors
import org.jetbrains.jewel.ui.component.styling.BannerMetrics
import org.jetbrains.jewel.ui.component.styling.DefaultBannerStyle
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * Defaults come from the Info banner panel values. The cached style is rebuilt only when one of
 * the remember keys changes.
 */
@Composable
fun rememberBannerStyle(
  background: Color = StudioBotComposeUi.BannerPanel.Info.background,
  border: Color = StudioBotComposeUi.BannerPanel.Info.border,
  borderWidth: Dp = StudioBotComposeUi.BannerPanel.borderWidth,
): DefaultBannerStyle {
  // Reading isDark here makes it a remember key, so switching the theme builds a fresh style
  // object even if the three passed values stay equal.
  val isDark = JewelTheme.isDark
  return remember(isDark, background, border, borderWidth) {
    DefaultBannerStyle(
      colors = BannerColors(background = background, border = border),
      metrics = BannerMetrics(borderWidth = borderWidth),
    )
  }
}

/**
 * Displays a banner. It may be dismissed if configured as such.
 *
 * @param modifier Modifier to apply to this layout node.
 * @param actions Actions optionally displayed by the banner.
 * @param style Style for the [DefaultBannerStyle].
 * @param iconKey Banner icon supplied by the caller
 * @param iconTint Tint to the icon before displaying it
 * @param iconClass the class that will allow us to get access to the correct resources
 * @param onDismiss The callback when the banner is dismissed (null means it's not dismissible).
 */
@Composable
fun DefaultBanner(
  iconKey: IconKey,
  testTag: LayoutTags.Timeline.Content.Banner,
  modifier: Modifier = Modifier,
  style: DefaultBannerStyle = rememberBannerStyle(),
  iconTint: Color = Color.Unspecified,
  iconClass: Class<*>? = iconKey.iconClass,
  onDismiss: (() -> Unit)? = null,
  actions: Map<String, () -> Unit> = mapOf(),
  content: @Composable () -> Unit,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The top and bottom dividers share the style's border color and width. This means the border
    // shows only above and below the banner, never on its sides.
    Divider(
      Orientation.Horizontal,
      Modifier.fillMaxWidth(),
      color = style.colors.border,
      thickness = style.metrics.borderWidth,
    )
    // Background and padding apply to the row, not the outer column, so the 10dp padding sits
    // inside the colored area. The root test tag marks this row.
    Row(
      modifier =
        Modifier.background(style.colors.background).padding(10.dp).testTag(testTag.root),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A null content description treats the icon as decorative.
      Icon(
        key = iconKey,
        contentDescription = null,
        modifier = Modifier.testTag(testTag.icon),
        iconClass = iconClass,
        tint = iconTint,
      )
      Spacer(modifier = Modifier.width(8.dp))
      // Weight 1f gives this column all leftover width, which pushes the dismiss button to the
      // row's right edge.
      Column(modifier = Modifier.weight(1f)) {
        content()
        // With an empty map, neither the gap nor the flow row is emitted, so content-only banners
        // have no trailing space.
        if (actions.isNotEmpty()) {
          Spacer(modifier = Modifier.height(StudioBotComposeUi.BannerPanel.titleTextGap))
          // FlowRow wraps links onto further lines when they don't fit the width, using the same
          // gap across and down.
          FlowRow(
            horizontalArrangement = Arrangement.spacedBy(StudioBotComposeUi.BannerPanel.titleTextGap),
            verticalArrangement = Arrangement.spacedBy(StudioBotComposeUi.BannerPanel.titleTextGap),
          ) {
            // Each key is a link label and its value is the click handler. Links appear in the
            // map's iteration order.
            actions.entries.forEach {
              Link(
                text = it.key,
                onClick = it.value,
              )
            }
          }
        }
      }
      // A null callback leaves out both the spacer and the button.
      if (onDismiss != null) {
        Spacer(modifier = Modifier.width(8.dp))

        // Clicking only invokes onDismiss. Nothing here hides the banner, so the caller must stop
        // composing it.
        IconActionButton(
          key = SmlIconsCompose.dismiss,
          contentDescription = SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
          onClick = onDismiss,
        )
      }
    }
    Divider(
      Orientation.Horizontal,
      Modifier.fillMaxWidth(),
      color = style.colors.border,
      thickness = style.metrics.borderWidth,
    )
  }
}
