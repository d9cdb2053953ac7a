/*
 * Routes requests aimed at the Bot tool window through shared flows. Each public method looks up
 * the "StudioBot" tool window and shows it; only inside the show callback does it launch a
 * coroutine on the EDT that emits a request object. Consumers collect the flows exposed by the
 * overriding properties. No state is kept besides these four flows.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.util.Blob
import com.android.studio.ml.util.getCoroutineScope
import com.android.studio.ml.util.getSafeCoroutineScope
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** Entry point for interaction with the Bot tool window. */
class BotToolWindowServiceImpl(private val project: Project) : BotToolWindowService {

  private val logger = Logger.getInstance(BotToolWindowServiceImpl::class.java)

  /**
   * With no replay or buffer, an emit made while nothing is collecting completes at once and the
   * request is lost, so a collector must already be subscribed.
   */
  private val _stageQueryRequests = MutableSharedFlow<StageQueryRequest>()
  private val _sendQueryRequests = MutableSharedFlow<SendQueryRequest>()
  /**
   * replay = 1 keeps the latest agent request, so a collector that subscribes after runAgent still
   * receives it.
   */
  private val _agentRequests = MutableSharedFlow<AgentRequest>(replay = 1)
  private val _sendUserQueryRequest = MutableSharedFlow<SendUserQueryRequest>()

  override val stageQueryRequests = _stageQueryRequests
  override val sendQueryRequests = _sendQueryRequests
  override val sendUserQueryRequest = _sendUserQueryRequest
  override val agentRequests: Flow<AgentRequest> = _agentRequests

  override fun stageQueryInToolWindow(query: String, attachments: List<Blob>) {
    logger.debug("Request to populate the query bar:\n$query")
    // The emit sits inside the show callback, so the request is sent only after the window has
    // been shown.
    getToolWindow().show {
      project.getSafeCoroutineScope().launch(Dispatchers.EDT) {
        _stageQueryRequests.emit(StageQueryRequest(query, attachments))
      }
    }
  }

  override fun sendQuery(
    prompt: Prompt,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  ) {
    logger.debug("Request to submit query with display text:\n$displayText")
    getToolWindow().show {
      project.getSafeCoroutineScope().launch(Dispatchers.EDT) {
        _sendQueryRequests.emit(SendQueryRequest(prompt, displayText, config, isMarkdown))
      }
    }
  }

  override fun sendUserQuery(userQuery: String, config: GenerationConfig?) {
    logger.debug("Request to submit user query with display text:\n$userQuery")
    getToolWindow().show {
      project.getCoroutineScope().launch(Dispatchers.EDT) {
        logger.debug("Emitting sendUserQuery request...")
        _sendUserQueryRequest.emit(SendUserQueryRequest(userQuery, config))
      }
    }
  }

  override fun runAgent(agent: Agent, displayText: String, attachments: List<Blob>) {
    // Switching to the agent tab, when one with that display name exists, happens before the agent
    // request is emitted.
    getToolWindow().show {
      // Switch to the agent tab, if present.
      getToolWindow()
        .contentManager
        .contents
        .firstOrNull { it.displayName == ResponseMode.Agent.displayName }
        ?.let { getToolWindow().contentManager.setSelectedContent(it) }
      project.getCoroutineScope().launch(Dispatchers.EDT) {
        logger.debug("Emitting new agent request...")
        _agentRequests.emit(AgentRequest(agent, displayText, attachments = attachments))
      }
    }
  }

  /**
   * Throws IllegalStateException when no "StudioBot" tool window is registered, so every public
   * method fails there before emitting anything.
   */
  private fun getToolWindow(): ToolWindow =
    ToolWindowManager.getInstance(project).getToolWindow("StudioBot")
      ?: throw IllegalStateException("Unable to find the Gemini toolwindow")
}
