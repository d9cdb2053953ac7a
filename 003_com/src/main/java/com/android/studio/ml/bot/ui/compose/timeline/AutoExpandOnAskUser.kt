package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.MutableState
import com.android.studio.ml.bot.ui.compose.timeline.messages.PlanStepChunk
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ui.AskUserToolHandler

/**
 * Automatically expands a composable when a tool asks the user for input.
 *
 * @param toolHandler The tool handler, expected to be an [AskUserToolHandler], whose state is observed.
 * @param expandedState The expanded state of the composable that is updated.
 */
internal suspend fun autoExpandOnAskUser(
  toolHandler: ToolHandler,
  expandedState: MutableState<PlanStepChunk.ExpandedState>,
) {
  (toolHandler as AskUserToolHandler).state.collect(AskUserStateExpandCollector(expandedState))
}
