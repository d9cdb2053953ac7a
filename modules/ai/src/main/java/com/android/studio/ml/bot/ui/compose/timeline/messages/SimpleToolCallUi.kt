/*
 * Draws a foldable tool call whose collapsed flag lives with the caller. The whole header row is
 * one toggle button that only reports the flipped flag through onCollapsedChanged. The body opens
 * or closes once the caller recomposes with the new value; if the caller ignores the callback, the
 * click changes nothing.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.ToggleableIconButton
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * A tool call whose caller keeps its collapsed state: the [header] (told whether it is collapsed),
 * the [icon] showing its status and a chevron in one row that toggles it, then the [content] while expanded.
 */
@Composable
internal fun SimpleToolCallUi(
  header: @Composable RowScope.(isCollapsed: Boolean) -> Unit,
  isCollapsed: Boolean,
  onCollapsedChanged: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  icon: (@Composable () -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  Column(modifier.fillMaxWidth().padding(start = 4.dp)) {
    // checked is the inverse of isCollapsed, so the button looks pressed while expanded. A click
    // sends !isCollapsed and does not change any local state.
    ToggleableIconButton(checked = !isCollapsed, onCheckedChange = { onCollapsedChanged(!isCollapsed) }) {
      Row(
        Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The header gets the same flag, so it can draw differently when collapsed and when open.
        header(isCollapsed)
        icon?.invoke()
        // The chevron points down while collapsed (there is more to show) and up while open.
        Icon(if (isCollapsed) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronUp, null)
      }
    }
    CollapsibleContent(isCollapsed, modifier = Modifier.padding(top = 4.dp)) {
      // Zero padding here leaves any spacing to the content itself.
      ToolCallContainer(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) { content() }
    }
  }
}
