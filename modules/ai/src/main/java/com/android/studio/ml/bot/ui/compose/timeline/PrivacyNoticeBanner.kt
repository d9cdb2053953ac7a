/*
 * Renders the privacy notice as a rounded, bordered column built entirely from
 * PrivacyNoticeBannerParams. The first row holds an icon and the Markdown text, and the second
 * holds a row of links. Every colour, size, tag and callback comes from the params, so callers
 * decide the banner's look and behaviour, and the composable keeps no state of its own.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.tools.adtui.compose.InfoMarkdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.icon.IconKey

/** What the privacy notice banner shows: its text, colours, icon, test tags ([modifier], [markdownModifier], [iconDpSize]) and actions. */
data class PrivacyNoticeBannerParams(
  val text: String,
  val fillColor: Color,
  val borderColor: Color,
  val borderWidth: Dp,
  val cornerSize: CornerSize,
  val modifier: String,
  val icon: IconKey,
  val iconClass: Class<*>,
  val iconContentDescription: String,
  val markdownModifier: String,
  val actionsMap: Map<String, () -> Unit>,
  val onUrlClick: (String) -> Unit,
  val onDismissHandler: () -> Unit,
  val privacyPadding: PaddingValues,
  val iconDpSize: String,
  val dismissButtonIcon: IconKey,
  val dismissButtonText: String,
  val titleTextGap: Dp,
)

/** The free tier's privacy notice below the timeline: its text with links, its actions, and a dismiss link. */
@Composable
fun PrivacyNoticeBanner(params: PrivacyNoticeBannerParams) {
  val shape = RoundedCornerShape(params.cornerSize)
  /**
   * Modifier order matters here. The outer padding comes before the background and border, so it
   * sits outside the box. The inner 10.dp padding comes after them, so it insets the content from
   * the border.
   */
  Column(
    Modifier.testTag(params.modifier)
      .padding(params.privacyPadding)
      .fillMaxWidth()
      .background(params.fillColor, shape)
      .border(params.borderWidth, params.borderColor, shape)
      .padding(10.dp),
    verticalArrangement = Arrangement.spacedBy(params.titleTextGap),
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      Icon(params.icon, params.iconContentDescription, Modifier.testTag(params.iconDpSize), iconClass = params.iconClass)
      // weight(1f) gives the text all the width left after the icon and the 8.dp gap, so a long
      // notice wraps instead of pushing the icon aside.
      InfoMarkdown(params.text, Modifier.weight(1f).testTag(params.markdownModifier), onUrlClick = params.onUrlClick)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(params.titleTextGap)) {
      // Action links appear in the map's iteration order, and the dismiss link always comes last.
      // An empty map leaves only the dismiss link.
      params.actionsMap.forEach { (title, action) -> Link(title, onClick = action) }
      Link(params.dismissButtonText, onClick = params.onDismissHandler)
    }
  }
}
