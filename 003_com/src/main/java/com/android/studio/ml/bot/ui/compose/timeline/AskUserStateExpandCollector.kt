package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.MutableState
import com.android.studio.ml.bot.ui.compose.timeline.messages.PlanStepChunk
import com.google.aiplugin.agents.tools.ui.AskUserToolState
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow collector that automatically expands a composable when a tool asks the user for input,
 * and collapses it again once the question is answered or canceled.
 */
internal class AskUserStateExpandCollector(
  private val expandedState: MutableState<PlanStepChunk.ExpandedState>
) : FlowCollector<AskUserToolState> {
  override suspend fun emit(state: AskUserToolState) {
    val shouldBeExpanded = state is AskUserToolState.WaitingAnswer

    // Expands only from COLLAPSED, so repeated WaitingAnswer emissions and any other expanded
    // state are left unchanged.
    if (
      shouldBeExpanded && expandedState.value == PlanStepChunk.ExpandedState.COLLAPSED
    ) {
      expandedState.value = PlanStepChunk.ExpandedState.EXPANDED_AUTOMATICALLY
    } else if (
      (state is AskUserToolState.Answered || state is AskUserToolState.Canceled) &&
      expandedState.value == PlanStepChunk.ExpandedState.EXPANDED_AUTOMATICALLY
    ) {
      // Collapses only an automatic expansion; any other value, or any other tool state, stays as
      // it is.
      expandedState.value = PlanStepChunk.ExpandedState.COLLAPSED
    }
  }
}
