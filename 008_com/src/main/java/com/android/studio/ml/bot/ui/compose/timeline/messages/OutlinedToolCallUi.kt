package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Container for a Tool Call item. The tool call is displayed in a container that includes a
 * button for collapsing or expanding it and a title.
 *
 * @param iconAndTitle Icon and title of the tool call.
 * @param expandText Text for expanding the tool call.
 * @param collapseText Text for collapsing the tool call.
 * @param modifier Compose modifier modifying the composable's layout or behavior.
 * @param isCollapsed Initial collapsed state of tool call.
 * @param titleSuffix Optional suffix for the tool title.
 * @param extraAction Extra action to be included in the header.
 * @param toolContent Inline content of the tool call.
 */
@Composable
fun OutlinedToolCallUi(
  iconAndTitle: @Composable RowScope.(isCollapsed: Boolean) -> Unit,
  expandText: String,
  collapseText: String,
  modifier: Modifier = Modifier,
  isCollapsed: Boolean = true,
  titleSuffix: (@Composable () -> Unit)? = null,
  extraAction: (@Composable () -> Unit)? = null,
  onCollapsedChange: (Boolean) -> Unit = {},
  toolContent: @Composable () -> Unit,
) {
  ToolCallContainer(
    modifier = modifier,
    contentPadding = PaddingValues(0.dp),
  ) {
    Column(modifier = Modifier.fillMaxWidth()) {
      // Keyed on isCollapsed, so a new initial value from the caller resets the local state, while
      // user toggles otherwise persist across recomposition and saved-state restore.
      var isCollapsedState by rememberSaveable(isCollapsed) { mutableStateOf(isCollapsed) }

      CollapsibleToolCallHeader(
        iconAndTitle = iconAndTitle,
        isCollapsed = isCollapsedState,
        expandText = expandText,
        collapseText = collapseText,
        titleSuffix = titleSuffix,
        action = extraAction,
        onCollapseClick = { isCollapsedState = it; onCollapsedChange(it) },
      )

      CollapsibleContent(isCollapsed = isCollapsedState) {
        Column {
          // Inside the collapsible content, so the divider is hidden together with the body when
          // collapsed.
          Divider(
            orientation = Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
          )
          toolContent()
        }
      }
    }
  }
}

@Composable
private fun CollapsibleToolCallHeader(
  iconAndTitle: @Composable RowScope.(isCollapsed: Boolean) -> Unit,
  isCollapsed: Boolean,
  expandText: String,
  collapseText: String,
  modifier: Modifier = Modifier,
  titleSuffix: (@Composable () -> Unit)? = null,
  action: (@Composable () -> Unit)? = null,
  onCollapseClick: (Boolean) -> Unit,
) {
  Row(
    modifier = modifier.fillMaxWidth().padding(6.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Row(
      modifier = Modifier.weight(1f),
      horizontalArrangement = Arrangement.spacedBy(2.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      iconAndTitle(isCollapsed)
      titleSuffix?.invoke()
    }
    Spacer(modifier = Modifier.width(5.dp))
    action?.invoke()
    Spacer(modifier = Modifier.width(2.dp))

    // The icon names the action a click performs: a collapsed item shows Expandall.
    val collapseIconKey =
      if (isCollapsed) AllIconsKeys.Actions.Expandall else AllIconsKeys.Actions.Collapseall
    val expandCollapseText = if (isCollapsed) expandText else collapseText

    IconActionButton(
      key = collapseIconKey,
      contentDescription = expandCollapseText,
      onClick = { onCollapseClick(!isCollapsed) },
      modifier = Modifier.requiredSize(24.dp),
    ) {
      Text(text = expandCollapseText)
    }
  }
}
