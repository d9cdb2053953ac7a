package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.StageQueryRequest
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxStateSnapshot
import com.google.aiplugin.agents.tools.ui.AskUserToolHandler
import com.intellij.openapi.Disposable
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import org.jetbrains.annotations.VisibleForTesting

// This file is an excerpt: part 5 of 11 of the class. It holds the message intake,
// history clearing, query submission and stage-query handling. Members used here
// but declared elsewhere in the class:
//   val conversationCollector: ConversationCollector
//   val edtDispatcher: CoroutineContext
//   val logger: Logger
//   val scope: CoroutineScope
//   val agentChangesDrawerState: AgentChangesDrawerState?
//   val _timelineState: MutableStateFlow<TimelineState>
//   val currentToolCall: MutableStateFlow<SmlConversation.ToolCallChunk?>
//   val _cancellableQueryState: MutableStateFlow<CancellableQueryState>
//   val currentSession: MutableStateFlow<Session>
//   val agentSessionRegistry: Map<String, PinnedAgent>
//   val appSettings: StudioBotAppSettings
//   val studioBotFlags: StudioBotFlags
//   val queryBoxController: QueryBoxController
//   val canClearHistory: Boolean
//   val contextDrawerController: ContextDrawerController
//   fun addToQueue(queuedMessage: QueuedMessage)
//   fun showEmptyState(animateAppearance: Boolean)
//   fun extractSupportedImageAttachments(attachments: List<Blob>): List<Attachment.InMemoryImage>
//   fun updatePlanStateOnSubmittedQuery()
//   fun updateQueryStateOnSubmittedQuery(job: Job)
//   fun updateSessionTopicState(session: Session)
//   class PinnedAgent
@VisibleForTesting
internal open class ComposeTimelineControllerImpl : ComposeTimelineController, Disposable {

    private fun onNewMessage(message: ComposeMessage) {
        logger.debug("Received new message: ${message.id}")
        _timelineState.update { state ->
            val newState =
                when {
                    // The first message comes from either Initializing or an empty Content. A
                    // Content state keeps its isBusyReceiving flag, while Initializing starts as
                    // not busy.
                    state is TimelineState.Initializing ||
                        (state is TimelineState.Content &&
                            state.historyState is TimelineHistoryState.Empty) -> {
                        logger.info(
                            "First message #${message.id} received, moving to showing timeline messages (was: $state)"
                        )
                        val messages = persistentListOf(message)
                        // MutableStateFlow.update may rerun this lambda if another update lands
                        // first, so this call can happen more than once for one message.
                        queryBoxController.setHistory(appSettings.queryHistory)
                        TimelineState.Content(
                            historyState = TimelineHistoryState.WithMessages(messages),
                            isBusyReceiving = (state as? TimelineState.Content)?.isBusyReceiving ?: false,
                        )
                    }
                    state is TimelineState.LoadingHistory ->
                        state.copy(
                            state.historyState.copy(messages = state.historyState.messages.add(message))
                        )
                    else -> {
                        // Every other state must be Content with WithMessages history; any other
                        // combination throws ClassCastException on these casts.
                        state as TimelineState.Content
                        val historyState = state.historyState as TimelineHistoryState.WithMessages
                        state.copy(
                            historyState = historyState.copy(messages = historyState.messages.add(message))
                        )
                    }
                }

            // This only logs; the new state is still returned.
            if (newState is TimelineState.Content &&
                newState.historyState !is TimelineHistoryState.WithMessages) {
                logger.warn(
                    "Unexpected history state, should be WithMessages but is ${newState.historyState::class.java.simpleName}"
                )
            }
            newState
        }
    }

    private fun onCollectorBusyChange(busy: Boolean) {
        _timelineState.update { state ->
            if (state is TimelineState.Content) {
                logger.info("Collector busy state changed to ${if (busy) "busy" else "idle"}")
                // Only Content stores the busy flag; every other state comes back unchanged.
                state.copy(isBusyReceiving = busy)
            } else {
                // Busy changes while history is loading are expected and ignored silently
                if (state !is TimelineState.LoadingHistory) {
                    logger.warn(
                        "Collector busy state changed, but can't be applied to state: ${state::class.java.simpleName}"
                    )
                }
                state
            }
        }
    }

    override fun clearHistory() {
        if (studioBotFlags.isAgentChangesDrawerEnabled) {
            // This runs before the canClearHistory check, so the drawer is cleared even when
            // clearing the history is refused. It is also asynchronous, so it may finish after the
            // rest of this method.
            scope.launch(edtDispatcher) {
                agentChangesDrawerState?.clear(
                    ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.ACCEPT_ALL_SWITCHED_SESSION,
                )
            }
        }
        if (!canClearHistory) {
            val isBusy = conversationCollector.isBusyReceiving.value
            val state = _timelineState.value::class.java.simpleName
            logger.warn("Can't clear history right now (receiving response: $isBusy, state: $state)")
            return
        }

        logger.info("Clearing history...")

        val session = currentSession.value
        // The session id is read after clear(), so the registry removal relies on clear() keeping
        // sessionInfo.id.
        session.clear()

        val sessionId = session.sessionInfo.id
        agentSessionRegistry.remove(sessionId)

        // Update session display name UI
        updateSessionTopicState(session)

        // Clear the query box history
        queryBoxController.setHistory(emptyList())

        // Clear all user-added attachments
        contextDrawerController.clearUserAttachments()

        appSettings.clearQueryHistory()
        showEmptyState(animateAppearance = false)
    }

    /** Replaces any references in the query text with an "@" delimited formatted reference string. */
    private fun String.formatReferencesForPrompt(references: List<QueryBoxState.InlineReference>): String {
        var newString = this
        // Each reference replaces every occurrence of its text, in list order, and each pass works
        // on the previous result. Example: "fix @Foo" with text "@Foo" and promptString "file:Foo"
        // gives "fix @file:Foo ".
        references.forEach { reference ->
            newString =
                newString.replace(reference.text, "@" + reference.referencedItem.promptString + " ")
        }

        return newString
    }

    /**
     * This function will not independently do a cancellation for the [timelineState].
     */
    @RequiresEdt
    private fun submitUserQueryToIdleTimeline(
        modelProvider: ModelProvider,
        queryTextOverride: String? = null,
        queryBoxStateOverride: QueryBoxStateSnapshot? = null,
    ) {
        // Expected to be called only while the query state is Idle
        val queryJobState = _cancellableQueryState.value
        // This only warns; the query is still submitted.
        if (queryJobState !is CancellableQueryState.Idle) {
            logger.warn("Unexpected query state: $queryJobState. Must be Idle to call submitUserQueryToIdleTimeline.")
        }

        // Need to read out user query & attachments now as the
        // QueryBoxState will be cleared & modified
        val session = currentSession.value
        // Text and attachments are captured here because clearQueryBox below resets the query box.
        val queryBoxState = queryBoxStateOverride ?: queryBoxController.queryBoxState.snapshot()
        val inlineReferences = queryBoxState.inlineReferences
        val displayUserQuery = queryTextOverride ?: queryBoxState.text
        val promptUserQuery = displayUserQuery.formatReferencesForPrompt(inlineReferences)
        val imageAttachments = queryBoxState.imageAttachments
        val otherAttachments = queryBoxState.otherAttachments

        // With either override, the query box was not the source of the query, so it is left
        // intact.
        if (queryBoxStateOverride == null && queryTextOverride == null) {
            clearQueryBox()
        }

        // Only trailing spaces and newlines are removed; leading whitespace and tabs stay. The
        // untrimmed text is passed on as well.
        val trimmedDisplayUserQuery = displayUserQuery.trimEnd(' ', '\n')

        logger.debug("Trying to process user query as local command...")
        updatePlanStateOnSubmittedQuery()
        val job =
            scope.launch {
                submitUserQueryJob(
                    inlineReferences,
                    this@ComposeTimelineControllerImpl,
                    session,
                    trimmedDisplayUserQuery,
                    imageAttachments,
                    otherAttachments,
                    displayUserQuery,
                    promptUserQuery,
                    modelProvider,
                )
            }
        // The job is recorded only after launch, so the state switches from Idle only at this
        // point.
        updateQueryStateOnSubmittedQuery(job)
    }

    @RequiresEdt
    private fun submitUserQueryToQueue() {
        // The snapshot is taken before clearQueryBox so the queued message keeps the text and
        // attachments.
        val queryBoxSnapshot = queryBoxController.queryBoxState.snapshot()
        val queuedMessage = QueuedMessage(queryBoxSnapshot)
        addToQueue(queuedMessage)
        clearQueryBox()
    }

    private fun handleAskUserTool() {
        val toolCall = currentToolCall.value ?: return
        val askUserToolHandler = toolCall.toolHandler as? AskUserToolHandler ?: return
        askUserToolHandler.cancel()
    }

    /** Submits the query when idle, otherwise queues it if the message queue is enabled. */
    override fun submitUserQuery(
        state: TimelineState.Content,
        modelProvider: ModelProvider,
        queryOverride: String?,
    ) {
        // This runs before the hop to the EDT, so a pending ask-user tool is cancelled even if the
        // query is later dropped.
        handleAskUserTool()
        // The query state is read on the EDT because submitUserQueryToIdleTimeline requires it.
        scope.launch(edtDispatcher) {
            val queryJobState = _cancellableQueryState.value
            if (queryJobState is CancellableQueryState.Idle) {
                submitUserQueryToIdleTimeline(modelProvider, queryOverride)
            } else if (studioBotFlags.isMessageQueueEnabled) {
                submitUserQueryToQueue()
            } else {
                // When busy and queueing is disabled, the query is dropped and only logged; the
                // query box keeps its contents.
                logger.warn("Unexpected query state: $queryJobState. Should be Idle.")
            }
        }
    }

    @RequiresEdt
    private fun clearQueryBox() {
        logger.debug("Clearing query box state")
        queryBoxController.resetTextField()
        // Only image attachments are cleared here; other attachments are not touched.
        queryBoxController.queryBoxState.imageAttachments.clear()
    }

    private fun updateQueryHistory() {
        // The history is shown only once the timeline has content; onNewMessage loads it on the
        // first message.
        if (_timelineState.value is TimelineState.Content) {
            queryBoxController.setHistory(appSettings.queryHistory)
        }
    }

    private fun onStageQueryRequest(request: StageQueryRequest) {
        // The state is never changed here; update is used only to act on a consistent state. If
        // the lambda reruns, setQuery and addAll can run more than once.
        _timelineState.update {
            if (it !is TimelineState.Content) {
                logger.warn("Ignoring stage query request as state is ${it::class.java.simpleName}")
                return@update it
            }

            // We currently only handle queries/attachments but receiving other data in the request
            // won't cause failures
            queryBoxController.setQuery(request.query)

            if (StudioBotFlags.instance.isAttachmentSupportEnabled) {
                val imageAttachments = extractSupportedImageAttachments(request.attachments)
                // Images are appended to the attachments already in the query box, not swapped in
                // for them.
                queryBoxController.queryBoxState.imageAttachments.addAll(imageAttachments)
            }

            it
        }
    }
}
