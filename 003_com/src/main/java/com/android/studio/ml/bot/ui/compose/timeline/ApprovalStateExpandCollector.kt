package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.MutableState
import com.android.studio.ml.bot.ui.compose.timeline.messages.PlanStepChunk
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider
import kotlinx.coroutines.flow.FlowCollector

/**
 * Automatically expands a composable when a tool asks for user approval.
 *
 * A flow collector that automatically expands a composable when a tool asks the user for approval,
 * and collapses it again once a decision has been made.
 */
internal class ApprovalStateExpandCollector(
  private val expandedState: MutableState<PlanStepChunk.ExpandedState>
) : FlowCollector<ToolStateWithApproval> {
  override suspend fun emit(state: ToolStateWithApproval) {
    val shouldBeExpanded =
      state.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission

    // Expands only from COLLAPSED, so a repeated AskForPermission emission or any other expanded
    // state is left unchanged.
    if (
      shouldBeExpanded && expandedState.value == PlanStepChunk.ExpandedState.COLLAPSED
    ) {
      expandedState.value = PlanStepChunk.ExpandedState.EXPANDED_AUTOMATICALLY
    } else if (
      state.approvalStatus is UserApprovalProvider.ApprovalStatus.Decision &&
      expandedState.value == PlanStepChunk.ExpandedState.EXPANDED_AUTOMATICALLY
    ) {
      // Only a Decision undoes an automatic expansion; other values, and any other approval
      // status, keep the current state.
      expandedState.value = PlanStepChunk.ExpandedState.COLLAPSED
    }
  }
}
