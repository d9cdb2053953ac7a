package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.AgentRequest
import com.android.studio.ml.bot.AgentRunOption
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class ComposeTimelineControllerImpl9_3<T>(private val controller: ComposeTimelineControllerImpl) : FlowCollector<AgentRequest> {

  override suspend fun emit(value: AgentRequest) {
    // Any run option other than these two is ignored.
    when (value.runOptions) {
      // If the user wants to run the agent on the current session, just do it
      is AgentRunOption.OnCurrentSession -> {
        controller.runAgent(
          value.agent,
          value.displayText,
          value.attachments,
          value.initialPrompt,
          value.config,
          value.isMarkdown,
        )
      }

      is AgentRunOption.PinnedToSession -> {
        val mutableTimelineState = controller._timelineState.value
        // Only a Content state carries a session history. In any other state the request is
        // dropped with a warning.
        if (mutableTimelineState !is TimelineState.Content) {
          controller.logger.warn("Can't process Agent request, timeline state is $mutableTimelineState")
          return
        }
        // A session that already has messages cannot be pinned, so the agent moves to a fresh
        // empty session first.
        val needsNewSession = mutableTimelineState.historyState is TimelineHistoryState.WithMessages
        if (needsNewSession) {
          // Go to an empty session
          val user =
            controller.authenticator.authenticationState.value.toSessionUser()
          controller.logger.info("Switching to new Session and waiting for collector readiness...")

          // First, we launch our "waiter" coroutine, which completes once the collector is ready
          val job = controller.scope.launch(controller.defaultDispatcher) {
            // Wait until the session ready statement is no longer uninitialized
            controller.sessionReadyStatement.first { it != Uninitialized }
          }

          // The readiness waiter is already running. If the switch fails, it is cancelled so the
          // request is dropped cleanly.
          if (!controller.switchToNewSession(user)) {
            controller.logger.warn("Failed to switch session, dropping Agent Request")
            job.cancel("Failed to switch session")
            return
          }

          // Now, we suspend until the collector is ready, or the job gets cancelled.
          job.join()
          controller.logger.info("Switched session, continuing with Agent Request")
        }
        // After a switch, this is the new session's id. A null id is treated as a broken state.
        val sessionId = controller.currentSession.value.sessionInfo.id
          ?: throw IllegalStateException("Session ID should not be null")
        // Register before running, so later queries in this session look up the pinned agent by
        // session id instead of building a default one.
        controller.agentSessionRegistry[sessionId] = ComposeTimelineControllerImpl.PinnedAgent(
          value.agent,
          (value.runOptions as AgentRunOption.PinnedToSession).sessionTopic
        )

        controller.runAgent(
          value.agent,
          value.displayText,
          value.attachments,
          value.initialPrompt,
          value.config,
          value.isMarkdown,
        )

        controller.updateSessionTopicState(controller.currentSession.value)
      }

      else -> {}
    }
  }
}
