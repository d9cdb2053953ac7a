/*
 * Runs chat and agent turns and records every event both on a shared conversation flow and in the
 * session history. The three public entry points (free-text query, prebuilt prompt, agent run)
 * each settle on a Prompt and funnel into one private step that moves the work onto the IO
 * dispatcher. Failures and cancellations are turned into ErrorChunk entries followed by an
 * EndOfMessage, so a turn is closed even when no model response arrives. Helper methods report
 * response chunks, tool calls, tool results and completions to the metrics reporter. Each emitted
 * entry is also added to the session, so flow listeners and stored history receive the same
 * sequence.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ChatBotEvent.BotResponse
import com.android.studio.ml.ChatBotEvent.ToolCallFollowUpEvent.ToolCallStatus.PROPOSED
import com.android.studio.ml.ChatBotEvent.ToolCallResponse
import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.generateConversationId
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState.UpgradeResult
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.extractAttachments
import com.android.studio.ml.util.convertAnActionToActionItem
import com.android.studio.ml.util.createCoroutineScope
import com.android.studio.ml.bot.ui.compose.timeline.isFeedbackSupported
import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.RestoredToolHandlerFactory
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Model behind the chat UI; the dispatcher and the chat model manager supplier are constructor
 * parameters, so tests can substitute both.
 */
@VisibleForTesting
@StabilityInferred(parameters = 0)
internal open class BotModelImpl(
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  internal val chatModelManager: () -> ChatModelManager = { defaultChatModelManager },
) : BotModel {

  // Used by onError to log warnings and by converseAndPersistWithResponse for debug traces.
  internal val logger = thisLogger()

  // Builds a prompt from the typed query plus session history, context drawer and image
  // attachments, then runs it as a plain-text (non-markdown) turn.
  override suspend fun converseAndPersist(
    query: String,
    project: Project,
    contextDrawerState: ContextDrawerState?,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler?,
    displayText: String,
    attachments: List<Attachment>,
    inlineReferenceRanges: List<TextRange>,
    config: GenerationConfig?,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    responseMode: ResponseMode,
    agent: Agent,
    agentChangesDrawerState: AgentChangesDrawerState?,
  ) {
    val conversationId = generateConversationId()

    // An agent that keeps its own history gets none from the session, so earlier turns are not
    // sent twice.
    val history = if (agent.managesOwnPromptHistory) {
      emptyList()
    } else {
      session.entries.value
    }

    // The prompt is null only when building it hit an AiExcludeException; that case has already
    // been reported through onError.
    val prompt = try {
      ChatPromptMaker.makePrompt(
        project,
        query,
        history,
        contextDrawerState,
        attachments.filterIsInstance<ImageAttachment>()
      )
    }
    catch (e: AiExcludeException) {
      // No content included
      onError(e, SmlMetadata.NONE, modelProvider.errorHandler, conversationFlow, session, project, conversationId)
      // Reaching this null means the error chunk was already emitted; the check below closes the
      // turn.
      null
    }
    catch (c: CancellationException) {
      // The cancel message is emitted first, then the exception is rethrown so the calling
      // coroutine still ends as cancelled.
      emitOnCancellation(conversationFlow, session, conversationId)
      throw c
    }

    // Without this EndOfMessage, a turn that ended in an exclusion error would never be marked
    // finished for flow listeners or the stored session.
    if (prompt == null) {
      // most likely that no content included
      val eom = SmlConversation.EndOfMessage(conversationId, SmlMetadata.NONE)
      conversationFlow.emit(eom)
      session.addEntry(eom)
      return
    }

    converseAndPersistImpl(
      prompt,
      project,
      modelProvider,
      verifiedResponseHandler,
      attachments,
      displayText,
      inlineReferenceRanges,
      isMarkdown = false,
      config,
      conversationFlow,
      session,
      responseMode,
      agent,
      agentChangesDrawerState
    )
  }

  // Runs a ready-made prompt; attachments are taken from the prompt's own messages, and there are
  // no inline reference ranges and no changes drawer.
  override suspend fun converseAndPersistPrompt(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler?,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    responseMode: ResponseMode,
    agent: Agent,
  ) {
    // Attachments come from every message in the prompt, flattened into one list in message order.
    converseAndPersistImpl(
      prompt,
      project,
      modelProvider,
      verifiedResponseHandler,
      prompt.messages.flatMap { it.extractAttachments() },
      displayText, emptyList(),
      isMarkdown,
      config,
      conversationFlow,
      session,
      responseMode,
      agent,
      null
    )
  }

  // Starts an agent turn, always in Agent response mode, with no verified-response handler and no
  // generation config.
  override suspend fun runAgent(
    agent: Agent,
    project: Project,
    modelProvider: ModelProvider,
    displayText: String,
    attachments: List<Attachment>,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    initialPrompt: Prompt?,
  ) {
    // The also block is chained to build(), so the context-sharing check runs only on a prompt
    // built here; a caller-supplied initialPrompt is used unchecked.
    val prompt = initialPrompt ?: PromptBuilderImpl(project).apply {
      userMessage {
        text(displayText, emptyList())
      }
    }.build().also {
      // If the we have at least one file in the prompt and the prompt wasn't explicitly set, we
      // have to enforce context sharing settings.
      val anyContext = it.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } || (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
      // Throws IllegalStateException when any chunk used files, or a context message holds a file
      // not attached by the user, while context sharing is off for the project.
      check(!anyContext || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
    }

    // The display text becomes both the prompt text (when built here) and the text shown for the
    // turn.
    converseAndPersistImpl(
      prompt,
      project,
      modelProvider,
      verifiedResponseHandler = null,
      attachments,
      displayText,
      emptyList(),
      isMarkdown = false,
      null,
      conversationFlow,
      session,
      ResponseMode.Agent,
      agent,
      null
    )
  }

  // Shared final step for all three entry points; it only switches dispatcher and delegates.
  private suspend fun converseAndPersistImpl(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler?,
    attachments: List<Attachment>,
    displayText: String,
    inlineReferenceRanges: List<TextRange>,
    isMarkdown: Boolean,
    config: GenerationConfig?,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    responseMode: ResponseMode,
    agent: Agent,
    agentChangesDrawerState: AgentChangesDrawerState?,
  ) {
    // Runs on ioDispatcher (Dispatchers.IO by default) and hands this instance over together with
    // all turn inputs.
    withContext(ioDispatcher) {
      converseAndPersistOnIo(
        config,
        this@BotModelImpl,
        displayText,
        attachments,
        inlineReferenceRanges,
        isMarkdown,
        conversationFlow,
        session,
        project,
        responseMode,
        modelProvider,
        prompt,
        agent,
        verifiedResponseHandler,
        agentChangesDrawerState,
      )
    }
  }

  /**
   * Report a chunk of a bot response to the metrics reporter.
   * @param chunk The response chunk to report.
   * @param isFirstChunk Whether this is the first chunk of the response.
   * @param elapsed The time elapsed since the query was started.
   * @param timeToFirstToken The time it took to receive the first token.
   */
  @Suppress("UNUSED_PARAMETER")
  internal fun reportChatResponseChunk(
    chunk: SmlConversation.ResponseChunk,
    isFirstChunk: Boolean,
    elapsed: Long,
    timeToFirstToken: Duration?,
    responseMode: ResponseMode,
    project: Project
  ) {
    // Every chunk is logged as a BotResponseChunk first, whatever its type; the tool-specific
    // events below are extra.
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotResponseChunk(
      responseChunk = chunk,
      isFirstResponse = isFirstChunk,
      chatMetadata = chunk.metadata,
      responseTimeMs = elapsed,
    ))

    if (chunk is SmlConversation.ToolCallChunk) {
      // Metadata may be null here; reportToolCall substitutes SmlMetadata.NONE.
      reportToolCall(chunk.toolCallId, chunk.tool.name, chunk.metadata)

      // The agent settings service is looked up only for tool-call chunks.
      chunk.toolHandler.let { toolHandler ->
        val agentSettingsService = service<AgentSettingsService>()

        // Only single-file edits waiting for manual approval take this path; with auto-approve on,
        // no PROPOSED event is logged here.
        if (toolHandler is SingleFileEditHandler && !agentSettingsService.isAutoApproveEnabled.value) {
          reportToolCallChangeProposed(chunk.toolCallId, chunk.tool.name, chunk.metadata)
          // Since reportChatCompletion will never be called for a tool call with pending outcome,
          // we report it here.
          reportChatCompletion(chunk.metadata, elapsed, timeToFirstToken, responseMode)
        }
      }
    }

    if (chunk is SmlConversation.ToolCallResponseChunk) {
      // Rebuilds a handler from the stored tool, arguments and response so the result can be
      // inspected; missing tool-call metadata defaults to an empty ToolCallMetadata.
      val toolHandler = RestoredToolHandlerFactory.create(project, chunk.tool, chunk.args, chunk.response, chunk.toolCallMetadata ?: ToolCallMetadata())
      reportToolCallResponse(chunk, toolHandler)
    }
  }

  // Logs that the model requested a tool, falling back to SmlMetadata.NONE when metadata is null.
  private fun reportToolCall(toolCallId: String, toolName: String, metadata: SmlMetadata?) {
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.ToolCallEvent(toolCallId = toolCallId, toolName = toolName, metadata ?: SmlMetadata.NONE))
  }

  // Logs the PROPOSED follow-up status for a tool call whose change still awaits the user.
  private fun reportToolCallChangeProposed(toolCallId: String, toolName: String, metadata: SmlMetadata) {
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.ToolCallFollowUpEvent(
        toolCallId = toolCallId,
        toolName = toolName,
        toolCallStatus = PROPOSED,
        metadata = metadata))
  }

  // Attaches extra detail only for dependency updates; every other tool logs a response with null
  // toolCallInformation.
  private fun reportToolCallResponse(chunk: SmlConversation.ToolCallResponseChunk, toolHandler: ToolHandler) {
    // Stays null unless the handler is a DependencyUpdater in the Upgraded state; for example,
    // upgrades keyed by two artifacts produce a list of those two keys.
    var result: ToolCallResponse.ToolCallResult.UpdateDepsRefactoringToolResult? = null
    if (toolHandler is DependencyUpdater) {
      when (val state = toolHandler.state.value) {
        is UpgradeResult.Upgraded -> {
          result = ToolCallResponse.ToolCallResult.UpdateDepsRefactoringToolResult(state.upgrades.keys.toList())
        }
        else -> {}
      }
    }

    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.ToolCallResponse(
      toolCallId = chunk.toolCallId,
      toolName = chunk.tool.name,
      status = chunk.responseStatus,
      metadata = chunk.metadata,
      toolCallInformation = result
    ))
  }

  /**
   * Report a chat completion to the metrics reporter.
   * @param metadata The metadata of the chat completion.
   * @param elapsed The time elapsed since the query was started.
   * @param timeToFirstToken The time it took to receive the first token.
   */
  internal fun reportChatCompletion(metadata: SmlMetadata?, elapsed: Long, timeToFirstToken: Duration?, responseMode: ResponseMode) {
    // Null metadata becomes SmlMetadata.NONE and a missing time-to-first-token becomes
    // Duration.ZERO, so the event always has values.
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotResponse(
      chatMetadata = metadata ?: SmlMetadata.NONE,
      responseTimeMs = elapsed,
      timeToFirstToken = timeToFirstToken ?: Duration.ZERO,
      chatMode = when (responseMode) {
        ResponseMode.Chat -> BotResponse.ChatMode.CHAT
        ResponseMode.Agent -> BotResponse.ChatMode.AGENT_MODE
      }
    ))
  }

  /**
   * Emit a summary of the agent changes made.
   * @param changes The list of file changes made by the agent.
   * @param conversationFlow The flow to emit the chunk to.
   */
  @Suppress("UNUSED_PARAMETER")
  internal suspend fun emitAgentChangesSummary(
    changes: List<FileChange>,
    metadata: SmlMetadata,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    conversationId: String,
  ) {
    // An empty change list emits nothing and adds no session entry.
    if (changes.isEmpty()) return

    val agentChangesSummaryChunk = SmlConversation.AgentChangesSummaryChunk(
      conversationId = conversationId,
      changes = changes,
      metadata = metadata,
    )
    // Use tryEmit instead of emit to avoid blocking if buffer is full
    conversationFlow.tryEmit(agentChangesSummaryChunk)
    // The chunk is recorded in the session even when tryEmit returned false and the flow did not
    // take it.
    session.addEntry(agentChangesSummaryChunk)
  }

  // Closes a cancelled turn with a warning chunk and an EndOfMessage.
  internal suspend fun emitOnCancellation(
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    conversationId: String,
  ) {
    // The stop text comes from the current or default chat model's branding; null is passed when
    // no model is available.
    val productBrandingProvider = DefaultBrandingProviderFactory.forModel(chatModelManager().getCurrentChatModelOrDefault()?.config())
    // If we get a CancellationException, then we need to emit a userCancelled message.
    val cancelChunk = SmlConversation.ErrorChunk(
      conversationId, ModelError.Warning(
        SmlBundle.message("sml.studiobot.timeline.error.userCancel.title"),
        productBrandingProvider.responseStoppedText
      ), SmlMetadata.NONE
    )

    // The warning uses a suspending emit, so it waits for buffer space.
    conversationFlow.emit(cancelChunk)
    session.addEntry(cancelChunk)

    val eom = SmlConversation.EndOfMessage(conversationId, SmlMetadata.NONE)
    // The EndOfMessage uses tryEmit, which does not suspend; if the buffer is full it is dropped
    // from the flow but still stored in the session.
    conversationFlow.tryEmit(eom)
    session.addEntry(eom)
  }

  internal suspend fun onError(
    e: Throwable,
    metadata: SmlMetadata,
    errorHandler: ErrorHandler,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    project: Project,
    conversationId: String,
  ) {
    // Exceptions the handler cannot map become a Generic error carrying the exception message.
    val modelError = errorHandler.convertExceptionToModelError(e) ?: ModelError.Generic(e.message)

    logger.warn("Model error:", e)

    val keys = modelError.actions
    // zip pairs keys and converted actions by position and stops at the shorter list, so surplus
    // keys or actions are dropped.
    val actions = keys.zip(errorHandler.convertKeysToActions(modelError.actions, createCoroutineScope())).toMutableList()

    // Feedback actions are stripped when the response metadata says feedback is not supported.
    if (!metadata.isFeedbackSupported) {
      actions.removeIf { feedbackActionFilter(it.second) }
    }

    // Each action keeps the key it was converted from, so removals do not shift the pairing.
    val actionItems = actions.map { (key, action) -> convertAnActionToActionItem(action, key, project) }

    // Order is flow, then session, then metrics, so listeners see the error before it is reported.
    val errorChunk = SmlConversation.ErrorChunk(conversationId, modelError, metadata, actionItems)
    conversationFlow.emit(errorChunk)
    session.addEntry(errorChunk)

    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.BotResponseError(
      chatMetadata = metadata,
      throwable = e
    ))
  }

  // Plays a turn with a locally supplied response instead of calling a model: request, response
  // chunk, then EndOfMessage.
  override suspend fun converseAndPersistWithResponse(
    query: String,
    response: String,
    config: GenerationConfig?,
    responseChunkFactory: (String) -> SmlConversation.ResponseChunk,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session
  ) {
    val request = SmlConversation.Request(query)
    // Log text is cut to 250 characters to keep long queries out of debug output.
    logger.debug("Emitting user query into the flow... ${request.toString().take(250)}")
    conversationFlow.emit(request)
    session.addEntry(request)

    // The factory receives the request's conversation id, so the request, response and
    // EndOfMessage share one id.
    val responseChunk = responseChunkFactory(request.conversationId)
    logger.debug("Emitting local response into the flow... ${responseChunk.toString().take(250)}")
    conversationFlow.emit(responseChunk)
    session.addEntry(responseChunk)

    // send EOM message
    val endOfMessageChunk = SmlConversation.EndOfMessage(request.conversationId, SmlMetadata.NONE, emptyList(), null)
    logger.debug("Emitting EOM into the flow... $endOfMessageChunk")
    conversationFlow.emit(endOfMessageChunk)
    session.addEntry(endOfMessageChunk)
  }
}
