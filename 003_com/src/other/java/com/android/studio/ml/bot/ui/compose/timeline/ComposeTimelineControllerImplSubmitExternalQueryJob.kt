/*
 * Bundles a ready prompt, its display text, markdown flag, model provider, config and target
 * session into a no-argument suspend function. Invoking it hands them, with the controller's
 * project and conversation flow, to converseAndPersistPrompt in chat mode.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.Session
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider

internal class ComposeTimelineControllerImplSubmitExternalQueryJob(
  private val controller: ComposeTimelineControllerImpl,
  private val prompt: Prompt,
  private val modelProvider: ModelProvider,
  private val displayText: String,
  private val config: GenerationConfig,
  private val isMarkdown: Boolean,
  private val session: Session,
) : suspend () -> Unit {
  override suspend operator fun invoke() {
    // The arguments are positional, so their order must match converseAndPersistPrompt's
    // parameters. If no agent is registered for the session id, a new LlmAgent with the project's
    // tools is built.
    controller.botModel.converseAndPersistPrompt(
      prompt,
      controller.project,
      modelProvider,
      displayText,
      config,
      isMarkdown,
      controller.conversationFlow,
      session,
      ResponseMode.Chat,
      controller.agentSessionRegistry[session.sessionInfo.id]?.agent ?: LlmAgent(tools = ToolsProvider.getTools(controller.project)),
    )
  }
}
