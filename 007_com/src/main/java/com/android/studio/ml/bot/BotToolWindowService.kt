package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

/** Entry point for interaction with the Bot tool window. */
interface BotToolWindowService {

  val stageQueryRequests: Flow<StageQueryRequest>

  val sendQueryRequests: Flow<SendQueryRequest>

  val sendUserQueryRequest: Flow<SendUserQueryRequest>

  val agentRequests: Flow<AgentRequest>

  /** Stage the given {query} with attached {attachments}. */
  fun stageQueryInToolWindow(query: String, attachments: List<Blob> = emptyList())

  /**
   * Open the StudioBot tool window (chat window) and send the given [prompt].
   *
   * The [prompt] should produce the request that will be _sent_ to the Chat model. The
   * [displayText] should allow users to understand what the [prompt] aims to accomplish, but it can
   * be erroneous or a minimalist representation of what the Bot is actually sent (e.g. it would not
   * include code context, names of files, etc).
   *
   * The [isMarkdown] flag specifies whether the response should be parsed as Markdown
   */
  fun sendQuery(
    prompt: Prompt,
    displayText: String,
    config: GenerationConfig? = null,
    isMarkdown: Boolean = false,
  )

  /**
   * Unlike sendQuery, the user's text is both what is sent and what is shown; there is no separate
   * Prompt or display text.
   */
  fun sendUserQuery(
    query: String,
    displayText: String,
    config: GenerationConfig?,
    attachments: List<Attachment>,
  ): Job

  /** Start the provided agent using the Bot. */
  fun runAgent(agent: Agent, displayText: String, attachments: List<Blob> = emptyList())

  /** Runs the default agent on [prompt] in the pinned agent session of the tool window. */
  fun runAgentOnPinnedSession(prompt: Prompt, displayText: String, config: GenerationConfig?, isMarkdown: Boolean = false)

  /** Runs [agent] in the pinned agent session of the tool window, under [sessionTopic]. */
  fun runAgentOnPinnedSession(
    agent: Agent,
    displayText: String,
    sessionTopic: String?,
    attachments: List<Blob> = emptyList(),
    initialPrompt: Prompt? = null,
    config: GenerationConfig? = null,
    isMarkdown: Boolean = false,
  )

  companion object {
    // Resolves a project-level service, so each open project has its own instance and its requests
    // reach only that project's tool window.
    fun getInstance(project: Project): BotToolWindowService =
      project.service<BotToolWindowService>()
  }
}
