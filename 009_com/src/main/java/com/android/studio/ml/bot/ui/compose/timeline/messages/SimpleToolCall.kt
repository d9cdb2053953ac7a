/*
 * Renders a tool call as a clickable header row that toggles an expandable body holding the
 * caller's content. One saved boolean drives the whole layout: the button's checked state, the
 * collapsed flag passed to ToolIconAndTitle, the chevron direction, the top padding animation and
 * whether CollapsibleContent shows the body. The button and the chevron check share one
 * interaction source, so hovering or focusing the header decides whether the chevron appears.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.ToggleableIconButton
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Simple tool call with the minimal chrome.
 */
@Composable
internal fun SimpleToolCall(
  toolCall: ComposeChunk.ToolCall<*>,
  modifier: Modifier = Modifier,
  secondaryText: (@Composable () -> Unit)? = null,
  toolContent: @Composable () -> Unit,
) {
  Column(modifier.fillMaxWidth().padding(start = 4.dp)) {
    // Starts collapsed, and rememberSaveable keeps the chosen state when saved state is restored.
    val isCollapsed = rememberSaveable { mutableStateOf(true) }

    // Show the chevron only on hover, on focus or while expanded.
    val interactionSource = remember { MutableInteractionSource() }
    // Both flags read the interaction source handed to the button below, so they react only to the
    // header button.
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()

    ToggleableIconButton(
      checked = !isCollapsed.value,
      onCheckedChange = remember(isCollapsed) { { isCollapsed.value = !isCollapsed.value } },
      modifier = Modifier.pointerHoverIcon(PointerIcon.Default),
      interactionSource = interactionSource,
    ) {
      Row(
        Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // A weight with fill false lets the title shrink to make room for the secondary text and
        // chevron without claiming all spare width.
        ToolIconAndTitle(toolCall, isCollapsed.value, Modifier.weight(weight = 1f, fill = false))
        secondaryText?.invoke()
        // Collapsed and not hovered or focused hides the chevron; expanded always shows ChevronUp.
        if (isHovered || isFocused || !isCollapsed.value) {
          Icon(
            if (isCollapsed.value) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronUp,
            null,
          )
        }
      }
    }
    // Animates the gap between header and body from 0 to 4 dp on expand and back on collapse.
    val top by animateDpAsState(targetValue = if (isCollapsed.value) 0.dp else 4.dp)
    CollapsibleContent(isCollapsed.value, modifier = Modifier.padding(top = top)) {
      // Zero content padding leaves all inner spacing to toolContent.
      ToolCallContainer(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
        toolContent()
      }
    }
  }
}
