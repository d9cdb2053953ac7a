package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.MutableState
import com.android.studio.ml.bot.ui.compose.timeline.messages.PlanStepChunk
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolHandlerWithApproval

/**
 * Observes the tool handler and expands the composable when an approval is requested.
 */
internal suspend fun autoExpandOnApproval(
  toolHandler: ToolHandler,
  expandedState: MutableState<PlanStepChunk.ExpandedState>,
) {
  (toolHandler as ToolHandlerWithApproval).state.collect(
    ApprovalStateExpandCollector(expandedState)
  )
}
