/*
 * Draws the drawer's collapsible header: a chevron showing whether the drawer is collapsed, then a
 * label with the attachment count or a note that context is off. It holds no state. A click
 * anywhere on the row calls onCollapseDrawerClick, and the caller is left to flip
 * isContextDrawerCollapsed.
 */
package com.android.studio.ml.bot.ui.compose.timeline.context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The query box's context toggle: how many attachments go with the query (or that context is off), opening and
 * closing the context drawer when clicked.
 */
@Composable
fun ContextDrawerHeaderRow(
  attachmentCount: Int,
  geminiContextDisabled: Boolean,
  isContextDrawerCollapsed: Boolean,
  onCollapseDrawerClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier.clickable(onClick = onCollapseDrawerClick).testTag("chat.timeline.content.queryBox.actionsBar.contextHeader"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Right chevron while collapsed, down chevron while open.
    Icon(
      if (isContextDrawerCollapsed) AllIconsKeys.General.ChevronRight else AllIconsKeys.General.ChevronDown,
      contentDescription = null,
    )
    Spacer(Modifier.width(4.dp))
    // The disabled flag wins over the count: with attachmentCount 3 and context disabled, the
    // label reads "Context off".
    if (geminiContextDisabled) {
      Text("Context off", color = JewelTheme.globalColors.text.info)
    } else {
      Text("Context ($attachmentCount)", color = JewelTheme.globalColors.text.info)
    }
  }
}
