package com.android.studio.ml.bot.ui.compose.timeline

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandlerWithApproval
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

/**
 * Responds to approval state changes in a [ToolHandlerWithApproval] and updates the timeline
 * query state.
 *
 * It collects the handler's state flow, maps it to approval statuses, passes each one to
 * [UpdateQueryStateApprovalCollector], and stops collecting once the take-while condition no
 * longer holds.
 */
internal class UpdateQueryStateOnToolStateChange(
  private val handler: ToolHandlerWithApproval,
  private val controller: ComposeTimelineControllerImpl,
  private val tool: Tool<*>,
) {
  suspend operator fun invoke() {
    // onEach sits before takeWhile, so the status that ends collection still reaches the
    // collector. collect suspends until then or until the state flow completes.
    handler.state
      .updateQueryStateMapped()
      .onEach(UpdateQueryStateApprovalCollector(controller, handler, tool)::invoke)
      .takeWhile { status -> updateQueryStateTakeWhilePredicate(status).invoke() }
      .collect()
  }
}
