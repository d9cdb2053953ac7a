/*
 * Bundles one chat query with its model provider, config and target session into a no-argument
 * suspend function. Invoking it passes them, with the controller's project, context-drawer state
 * and conversation flow, to converseAndPersist in chat mode.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.Session
import com.android.tools.idea.studiobot.GenerationConfig
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider

internal class ComposeTimelineControllerImplSendConfiguredChatQueryJob(
  private val controller: ComposeTimelineControllerImpl,
  private val query: String,
  private val modelProvider: ModelProvider,
  private val config: GenerationConfig,
  private val session: Session,
) : suspend () -> Unit {
  override suspend operator fun invoke() {
    // The agent is the one registered under this session's id, or else a newly built LlmAgent with
    // the project's tools.
    controller.botModel.converseAndPersist(
      query,
      controller.project,
      controller.contextDrawerController.state,
      modelProvider,
      config = config,
      conversationFlow = controller.conversationFlow,
      session = session,
      mode = ResponseMode.Chat,
      agent =
        controller.agentSessionRegistry[session.sessionInfo.id]?.agent ?: LlmAgent(tools = ToolsProvider.getTools(controller.project)),
    )
  }
}
