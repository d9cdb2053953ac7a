/*
 * Routes chat and agent requests from IDE actions to the bot tool window through shared flows that
 * the window's UI collects. Each entry point shows the window, and chat and agent requests first
 * select the matching tab; the request object is then emitted on the EDT. The agent and user-query
 * flows replay their latest value to collectors that subscribe later, while the stage and send
 * flows drop any value emitted while nobody collects. sendUserQuery also returns a job tied to the
 * work that the collector reports back through a CompletableDeferred.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.util.getCoroutineScope
import com.android.studio.ml.util.getSafeCoroutineScope
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class BotToolWindowServiceImpl(private val project: Project) :
    BotToolWindowService {

    private val logger = Logger.getInstance(BotToolWindowServiceImpl::class.java)

    /**
     * No replay or buffer: an emit with no active collector finishes at once and the request is
     * lost, which is why emission happens inside the show callback.
     */
    private val _stageQueryRequests = MutableSharedFlow<StageQueryRequest>()
    override val stageQueryRequests: MutableSharedFlow<StageQueryRequest> = _stageQueryRequests

    private val _sendQueryRequests = MutableSharedFlow<SendQueryRequest>()
    override val sendQueryRequests: MutableSharedFlow<SendQueryRequest> = _sendQueryRequests

    /**
     * replay = 1 keeps the latest agent request, so an agent timeline that starts collecting after
     * the emit still receives it.
     */
    private val _agentRequests = MutableSharedFlow<AgentRequest>(replay = 1)
    override val agentRequests: Flow<AgentRequest> = _agentRequests

    /**
     * Also replays one value, so a user query sent while the window is still opening reaches a
     * collector that subscribes later.
     */
    private val _sendUserQueryRequest = MutableSharedFlow<SendUserQueryRequest>(replay = 1)
    override val sendUserQueryRequest: MutableSharedFlow<SendUserQueryRequest> =
        _sendUserQueryRequest

    override fun sendUserQuery(
        query: String,
        displayText: String,
        config: GenerationConfig?,
        attachments: List<Attachment>,
    ): Job {
        logger.debug("Request to submit user query with display text:\n$query")
        getToolWindow().show()
        // The collector is expected to complete this with the job it starts for the query.
        val deferredJob = CompletableDeferred<Job>()

        // Emit the request on the EDT; the returned job waits for the job handed back through deferredJob
        getCoroutineScope(project).launch(Dispatchers.EDT) {
            _sendUserQueryRequest.emit(
                SendUserQueryRequest(query, displayText, config, attachments, deferredJob)
            )
        }

        // Waits in two steps, first for the collector to supply its job and then for that job to
        // finish. If deferredJob is never completed, this job stays suspended until its scope is
        // cancelled.
        return getCoroutineScope(project).launch {
            deferredJob.await().join()
        }
    }

    override fun stageQueryInToolWindow(query: String, attachments: List<Blob>) {
        logger.debug("Request to populate the query bar:\n$query")

        // The block runs after the window is shown, so the query bar's collector can be active
        // when the emit happens.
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
        isMarkdown: Boolean
    ) {
        logger.debug("Request to submit query with display text:\n$displayText")
        getToolWindow().show {
            // The Chat tab's timeline collects the request.
            setResponseMode(ResponseMode.Chat)
            getSafeCoroutineScope(project).launch(Dispatchers.EDT) {
                // trimIndent strips common leading whitespace, so a raw multi-line display text
                // shows flush left in the timeline.
                _sendQueryRequests.emit(SendQueryRequest(prompt, displayText.trimIndent(), config = config, isMarkdown = isMarkdown))
            }
        }
    }

    override fun runAgent(
        agent: Agent,
        displayText: String,
        attachments: List<Blob>
    ) {
        getToolWindow().show {
            // The Agent tab is selected before emitting so that its timeline handles the request.
            setResponseMode(ResponseMode.Agent)
            getCoroutineScope(project).launch(Dispatchers.EDT) {
                _agentRequests.emit(
                    AgentRequest(agent = agent, displayText = displayText, attachments = attachments)
                )
            }
        }
    }

    override fun runAgentOnPinnedSession(
        prompt: Prompt,
        displayText: String,
        config: GenerationConfig?,
        isMarkdown: Boolean
    ) {
        // Tools come from the prompt's IDE project, and a prompt without metadata passes null to
        // ToolsProvider.
        val agent = LlmAgent(tools = ToolsProvider.getTools(prompt.promptMetadata?.ideProject))
        // Delegates with no session topic and no attachments, making the prompt the agent's
        // initial prompt.
        runAgentOnPinnedSession(
            agent,
            displayText,
            /* sessionTopic= */ null,
            /* attachments= */ emptyList(),
            prompt,
            config,
            isMarkdown
        )
    }

    override fun runAgentOnPinnedSession(
        agent: Agent,
        displayText: String,
        sessionTopic: String?,
        attachments: List<Blob>,
        initialPrompt: Prompt?,
        config: GenerationConfig?,
        isMarkdown: Boolean
    ) {
        getToolWindow().show {
            setResponseMode(ResponseMode.Agent)
            getCoroutineScope(project).launch(Dispatchers.EDT) {
                _agentRequests.emit(
                    AgentRequest(
                        agent = agent,
                        displayText = displayText,
                        initialPrompt = initialPrompt,
                        attachments = attachments,
                        sessionTopic = sessionTopic,
                        config = config,
                        isMarkdown = isMarkdown
                    )
                )
            }
        }
    }

    /**
     * If no tab's displayName matches, the selection stays unchanged and the request is still
     * emitted.
     */
    private fun setResponseMode(responseMode: ResponseMode) {
        if (getCurrentSelectedResponseMode(getToolWindow()) != responseMode) {
            getToolWindow()
                .contentManager
                .contents
                .find { it.displayName == responseMode.displayName }
                ?.let { getToolWindow().contentManager.setSelectedContent(it, true) }
        }
    }

    private fun getToolWindow(): ToolWindow {
        // Looks the window up by its registered id on every call. When it is not registered, error
        // throws IllegalStateException, so every public method here fails before emitting
        // anything.
        return ToolWindowManager.getInstance(project).getToolWindow("StudioBot")
            ?: error("Unable to find the Gemini toolwindow")
    }
}
