/*
 * Draws the context drawer from ContextDrawerState. It collects the state's two flows, so the
 * drawer redraws whenever the attachments or providers change. Each user action goes back through
 * the state (removeAttachment, setProviderEnabled) rather than changing the lists here. Attachment
 * rows come first, then one row for each provider that has display info, all in one vertically
 * scrolling column.
 */
package com.android.studio.ml.bot.ui.compose.timeline.context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.util.Icon
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The context that goes with the next query: the files the user attached (each removable) and the context providers,
 * each switched on or off by its checkbox.
 */
@Composable
fun ContextDrawer(state: ContextDrawerState, modifier: Modifier = Modifier) {
  // Each collected value is a snapshot; an edit made through the state reaches these lists only
  // after the flow emits and the drawer recomposes.
  val attachments by state.userAttachmentsStateFlow.collectAsState()
  val providers by state.contextProvidersStateFlow.collectAsState()
  // Padding follows verticalScroll in the chain, so it applies inside the scrolled content and
  // scrolls with it.
  Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(6.dp).testTag("chat.timeline.content.contextDrawer.root")) {
    // The test tag uses the list position rather than the attachment id, so removing one
    // attachment shifts the tags of the ones after it.
    attachments.forEachIndexed { index, attachment ->
      Row(Modifier.fillMaxWidth().height(JewelTheme.globalMetrics.rowHeight).testTag("chat.timeline.content.contextDrawer.attachment.$index"), verticalAlignment = Alignment.CenterVertically) {
        attachment.icon?.let { Icon(it); Spacer(Modifier.width(4.dp)) }
        Text(attachment.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Either the details text or the weighted Spacer takes the leftover width, which keeps the
        // remove button at the row's right end.
        attachment.details?.let {
          Spacer(Modifier.width(8.dp))
          Text(it, Modifier.weight(1f), color = JewelTheme.globalColors.text.info, maxLines = 1, overflow = TextOverflow.Ellipsis)
        } ?: Spacer(Modifier.weight(1f))
        // Sticky attachments get no remove button.
        if (!attachment.isSticky) {
          IconActionButton(AllIconsKeys.Actions.Close, "Remove", onClick = { state.removeAttachment(attachment) })
        }
      }
    }
    // Null providers (context sharing off) draw no rows. Providers without display info are
    // skipped but still count in index, so provider tags can have gaps.
    providers.orEmpty().forEachIndexed { index, provider ->
      val info = provider.displayInfo ?: return@forEachIndexed
      Row(
        Modifier.fillMaxWidth().height(JewelTheme.globalMetrics.rowHeight)
          .clickable { state.setProviderEnabled(provider.provider, !provider.enabled) }
          .testTag("chat.timeline.content.contextDrawer.provider.$index"),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Clicking the row flips the current value, while the checkbox passes the value it
        // reports; both paths end in setProviderEnabled.
        Checkbox(checked = provider.enabled, onCheckedChange = { state.setProviderEnabled(provider.provider, it) })
        Spacer(Modifier.width(4.dp))
        info.icon?.let { Icon(it, contentDescription = null); Spacer(Modifier.width(4.dp)) }
        Text(info.displayName, maxLines = 1)
        info.value?.let {
          Spacer(Modifier.width(8.dp))
          Text(it, color = JewelTheme.globalColors.text.info, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
      }
    }
  }
}
