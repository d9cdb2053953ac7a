/*
 * Routes requests from the IDE to the StudioBot tool window. Each public method shows the window,
 * then in the show callback launches a coroutine on the EDT. That coroutine emits a request object
 * onto one of four shared flows exposed to collectors. The two send methods first switch to the
 * Chat tab, and runAgent selects the Agent tab.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.util.Blob
import com.android.studio.ml.util.getCoroutineScope
import com.android.studio.ml.util.getSafeCoroutineScope
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

@StabilityInferred(parameters = 0)
internal class BotToolWindowServiceImpl(private val project: Project) : BotToolWindowService {
    private val logger = Logger.getInstance(BotToolWindowServiceImpl::class.java)

    /**
     * With no replay or buffer, an emit with no collectors is dropped. With collectors, it
     * suspends until each one has taken the value.
     */
    private val _stageQueryRequests = MutableSharedFlow<StageQueryRequest>()
    private val _sendQueryRequests = MutableSharedFlow<SendQueryRequest>()
    /**
     * replay = 1 keeps the latest agent request, so a collector that subscribes after the emit
     * still receives it. Each new request replaces the previous one.
     */
    private val _agentRequests = MutableSharedFlow<AgentRequest>(replay = 1)
    private val _sendUserQueryRequest = MutableSharedFlow<SendUserQueryRequest>()

    override val stageQueryRequests = _stageQueryRequests
    override val sendQueryRequests = _sendQueryRequests
    override val sendUserQueryRequest = _sendUserQueryRequest
    override val agentRequests: Flow<AgentRequest> = _agentRequests

    override fun stageQueryInToolWindow(query: String, attachments: List<Blob>) {
        logger.debug("Request to populate the query bar:\n$query")
        // Emits only after the window is shown. Staging leaves the selected tab unchanged.
        getToolWindow().show {
            getSafeCoroutineScope(project).launch(Dispatchers.EDT) {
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
            getSafeCoroutineScope(project).launch(Dispatchers.EDT) {
                switchToChatWindow()
                logger.debug("Emitting sendQuery request...")
                // trimIndent strips the common indentation and blank first and last lines from the
                // display text only. The prompt is passed unchanged.
                _sendQueryRequests.emit(
                    SendQueryRequest(prompt, displayText.trimIndent(), config, isMarkdown)
                )
            }
        }
    }

    override fun sendUserQuery(userQuery: String, config: GenerationConfig?) {
        logger.debug("Request to submit user query with display text:\n$userQuery")
        getToolWindow().show {
            // Uses getCoroutineScope, while stageQueryInToolWindow and sendQuery use
            // getSafeCoroutineScope.
            getCoroutineScope(project).launch(Dispatchers.EDT) {
                switchToChatWindow()
                logger.debug("Emitting sendUserQuery request...")
                _sendUserQueryRequest.emit(SendUserQueryRequest(userQuery, config))
            }
        }
    }

    override fun runAgent(agent: Agent, displayText: String, attachments: List<Blob>) {
        // The Agent tab is selected synchronously, before the emit coroutine launches. If no Agent
        // content exists, the request is still emitted.
        getToolWindow().show {
            // Switch to the Agent content if it exists
            getToolWindow()
                .contentManager
                .contents
                .find { it.displayName == ResponseMode.Agent.displayName }
                ?.let { getToolWindow().contentManager.setSelectedContent(it) }

            getCoroutineScope(project).launch(Dispatchers.EDT) {
                _agentRequests.emit(AgentRequest(agent, displayText, attachments))
            }
        }
    }

    private fun switchToChatWindow() {
        // Does nothing when Chat is already current or no Chat content exists. Otherwise it
        // selects that content and requests focus.
        if (getCurrentSelectedResponseMode(getToolWindow()) != ResponseMode.Chat) {
            getToolWindow()
                .contentManager
                .contents
                .find { it.displayName == ResponseMode.Chat.displayName }
                ?.let { getToolWindow().contentManager.setSelectedContent(it, true) }
        }
    }

    /**
     * Looks the window up on every call and throws IllegalStateException if it is not registered,
     * so every public method fails before emitting.
     */
    private fun getToolWindow() =
        ToolWindowManager.getInstance(project).getToolWindow("StudioBot")
            ?: throw IllegalStateException("Unable to find the Gemini toolwindow")
}
