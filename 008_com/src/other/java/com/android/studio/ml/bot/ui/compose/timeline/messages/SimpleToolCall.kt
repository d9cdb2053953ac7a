/*
 * Shows a tool call through the shared collapsible tool-call UI, using the tool's icon and title
 * as the primary text and passing the other arguments through unchanged.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle

@Composable
fun SimpleToolCall(
    toolCall: ComposeChunk.ToolCall<*>,
    modifier: Modifier = Modifier,
    secondaryText: (@Composable RowScope.() -> Unit)? = null,
    toolContent: @Composable () -> Unit,
) {
    // The collapsed state comes from SimpleToolCallUi, and weight with fill false keeps a short
    // title at its natural width while capping a long one.
    SimpleToolCallUi(
        primaryText = { isCollapsed ->
            ToolIconAndTitle(
                toolCall = toolCall,
                isCollapsed = isCollapsed,
                modifier = Modifier.weight(1f, fill = false),
            )
        },
        modifier = modifier,
        secondaryText = secondaryText,
        toolContent = toolContent,
    )
}
