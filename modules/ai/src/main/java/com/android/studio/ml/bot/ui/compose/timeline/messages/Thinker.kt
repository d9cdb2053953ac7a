package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import icons.SmlIconsCompose

/** A plan step's header while the model thinks: the latest section's header, or a generic line. */
@Composable
internal fun ThinkerThinking(state: ThinkerState.Thinking) {
  val header = state.chunk.sections.lastOrNull()?.header
  val title =
    if (header != null) SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.thinking.template", header)
    else SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.thinking.generic")
  ToolIconAndTitle(icon = SmlIconsCompose.Thinking, title = title, collapsed = true, singleLine = true)
}

/** A plan step's header while one of its tool calls runs: the tool's icon and what it does. */
@Composable
internal fun ThinkerToolCall(state: ThinkerState.CallingTool) {
  ToolIconAndTitle(state.chunk, collapsed = true, singleLine = true)
}
