/*
 * BotModelImpl streams chat turns into a shared flow and a conversation buffer. Each public entry
 * point builds or receives a prompt and hands it to converseAndPersistImpl. On the IO dispatcher,
 * that method emits a Request, relays every chunk from the model provider and closes with an
 * EndOfMessage. Each item is written to the flow first and then to the buffer. Metrics are logged
 * per chunk, for tool calls and at completion. Cancellation adds a user-cancel warning and an
 * EndOfMessage before it is rethrown. Other exceptions become an ErrorChunk followed by the usual
 * EndOfMessage. converseAndPersistWithResponse bypasses the model and emits a fixed local sequence
 * instead.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ChatBotEvent.BotResponse
import com.android.studio.ml.ChatBotEvent.BotResponse.ChatMode
import com.android.studio.ml.ChatBotEvent.BotResponseChunk
import com.android.studio.ml.ChatBotEvent.BotResponseError
import com.android.studio.ml.ChatBotEvent.ToolCallFollowUpEvent
import com.android.studio.ml.ChatBotEvent.ToolCallResponse.ToolCallResponseStatus
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.generateConversationId
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.extractAttachments
import com.android.studio.ml.util.convertAnActionToActionItem
import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.FileChange
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.common.annotations.VisibleForTesting
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Implements BotModel; the dispatcher is a constructor parameter so tests can replace
 * Dispatchers.IO.
 */
@VisibleForTesting
class BotModelImpl(private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) : BotModel {
  /** Logger for this class. */
  private val logger =
    Logger.getInstance(BotModelImpl::class.java)

  /**
   * Builds the chat prompt from the query, the buffer's current entries, the context drawer state
   * and only the image attachments, then delegates to converseAndPersistImpl with no inline
   * markdown and no custom agent.
   */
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
    conversationBuffer: ConversationBuffer,
    responseMode: ResponseMode,
  ) {
    // This id is used only by the failure paths below; on success the Request created in
    // converseAndPersistImpl generates its own id.
    val conversationId = generateConversationId()
    val prompt =
      try {
        ChatPromptMaker.makePrompt(
          project,
          query,
          conversationBuffer.state.value,
          contextDrawerState,
          attachments.filterIsInstance<ImageAttachment>(),
        )
      } catch (e: AiExcludeException) {
        // When prompt building is blocked by an exclusion, the error chunk is emitted without any
        // preceding Request, so the timeline shows the error on its own.
        onError(
          e,
          SmlMetadata.NONE,
          modelProvider.errorHandler,
          conversationFlow,
          conversationBuffer,
          project,
          conversationId,
        )
        // onError does not end the message itself, so this EndOfMessage closes the turn before
        // returning early.
        SmlConversation.EndOfMessage(conversationId, SmlMetadata.NONE)
          .let { conversationFlow.emit(it); conversationBuffer.addEntry(it) }
        return
      } catch (c: CancellationException) {
        emitOnCancellation(conversationFlow, conversationBuffer, conversationId)
        // Rethrowing after emitting the warning keeps coroutine cancellation propagating to the
        // caller.
        throw c
      }
    converseAndPersistImpl(
      prompt,
      project,
      modelProvider,
      verifiedResponseHandler,
      attachments,
      displayText,
      inlineReferenceRanges,
      false,
      config,
      conversationFlow,
      conversationBuffer,
      responseMode,
      null,
    )
  }

  /**
   * Uses a caller-built prompt as is; attachments are recovered from the prompt itself and there
   * are no inline reference ranges.
   */
  override suspend fun converseAndPersistPrompt(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler?,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    responseMode: ResponseMode,
  ) {
    converseAndPersistImpl(
      prompt,
      project,
      modelProvider,
      verifiedResponseHandler,
      prompt.extractAttachments(project),
      displayText,
      listOf(),
      isMarkdown,
      config,
      conversationFlow,
      conversationBuffer,
      responseMode,
      null,
    )
  }

  /** Runs the given agent in the chat conversation. */
  override suspend fun runAgent(
    agent: Agent,
    project: Project,
    modelProvider: ModelProvider,
    displayText: String,
    attachments: List<Attachment>,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
  ) {
    // Placeholder prompt; the agent itself is passed along separately.
    val builder = PromptBuilderImpl(project)
    // The agent supplies the real instructions; this message has empty text and lists no used
    // files.
    builder.userMessage { text("", filesUsed = emptyList()) }
    val ignoredPrompt = builder.build()
    // Throws IllegalStateException unless no message uses files (via chunk filesUsed or
    // non-user-attached context files) or context sharing is allowed for the project.
    check(
      ignoredPrompt.messages.none { message ->
        message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      } || ContextSharingSettingsProvider.isContextSharingAllowed(project),
    ) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    // Agent runs pass no verified-response handler and no generation config, force
    // ResponseMode.Agent, and forward the agent as customAgent.
    converseAndPersistImpl(
      ignoredPrompt,
      project,
      modelProvider,
      null,
      attachments,
      displayText,
      listOf(),
      false,
      null,
      conversationFlow,
      conversationBuffer,
      ResponseMode.Agent,
      agent,
    )
  }

  /**
   * Shared pipeline for all model-backed entry points; every item goes to conversationFlow and
   * then to conversationBuffer, in that order.
   */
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
    conversationBuffer: ConversationBuffer,
    responseMode: ResponseMode,
    customAgent: Agent?,
  ) {
    // All emission and model collection run on ioDispatcher, so callers may invoke this from any
    // context.
    withContext(ioDispatcher) {
      val request =
        SmlConversation.Request(
          displayText,
          attachments,
          inlineReferenceRanges,
          isMarkdown = isMarkdown,
        )
      // The Request is emitted before the model is called, and its conversationId ties every later
      // chunk, error and EndOfMessage to this turn.
      conversationFlow.emit(request)
      conversationBuffer.addEntry(request)
      val conversationId = request.conversationId
      // Monotonic mark, so wall-clock changes cannot skew the elapsed times reported below.
      val start = TimeSource.Monotonic.markNow()
      var timeToFirstToken: Duration? = null
      var metadata: SmlMetadata? = null
      try {
        modelProvider
          .generateChat(project, prompt, conversationId, config, customAgent, verifiedResponseHandler)
          .collect { chunk ->
            val isFirstChunk = timeToFirstToken == null
            // Only the first chunk sets timeToFirstToken; e.g. chunks arriving at 300 ms and 900
            // ms give 300 ms to first token and 900 ms elapsed for the second chunk.
            if (isFirstChunk) {
              timeToFirstToken = start.elapsedNow()
            }
            // Overwritten on every chunk, so completion metrics and the EndOfMessage carry the
            // last chunk's metadata, or NONE if none arrived.
            metadata = chunk.metadata
            reportChatResponseChunk(chunk, isFirstChunk, start.elapsedNow())
            conversationFlow.emit(chunk)
            conversationBuffer.addEntry(chunk)
          }
        // Reached only when collection finishes normally, so errored or cancelled turns never log
        // a completion event.
        reportChatCompletion(metadata, start.elapsedNow(), timeToFirstToken, responseMode)
      } catch (c: CancellationException) {
        emitOnCancellation(conversationFlow, conversationBuffer, conversationId)
        throw c
      } catch (e: Exception) {
        // Failures thrown by the metrics code inside collect, such as a missing settings service,
        // also end up here as an ErrorChunk.
        onError(
          e,
          metadata ?: SmlMetadata.NONE,
          modelProvider.errorHandler,
          conversationFlow,
          conversationBuffer,
          project,
          conversationId,
        )
      }
      // Emitted after either success or a handled error; cancellation skips it because
      // emitOnCancellation already sent its own EndOfMessage.
      SmlConversation.EndOfMessage(conversationId, metadata ?: SmlMetadata.NONE).let {
        conversationFlow.emit(it)
        conversationBuffer.addEntry(it)
      }
    }
  }

  /**
   * Logs every chunk, then adds tool-call and tool-response events for those chunk types.
   */
  private fun reportChatResponseChunk(
    chunk: SmlConversation.ResponseChunk,
    isFirstChunk: Boolean,
    elapsed: Duration,
  ) {
    MetricsReporter.getInstance()
      .logChatBotEvent(BotResponseChunk(chunk, isFirstChunk, chunk.metadata, elapsed))

    if (chunk is SmlConversation.ToolCallChunk) {
      reportToolCall(chunk.tool.name, chunk.metadata)

      // A single-file edit is logged as a proposed change only when auto-approve is off.
      if (chunk.toolHandler is SingleFileEditHandler) {
        // Edit file tool call
        val serviceClass = AgentSettingsService::class.java
        // A missing service throws here, which aborts chunk collection in converseAndPersistImpl
        // and turns into an error for the turn.
        val service =
          ApplicationManager.getApplication().getService(serviceClass)
            ?: throw RuntimeException(
              "Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.Companion.currentOrNull})"
            )
        if (!service.isAutoApproveEnabled.value) {
          reportToolCallChangeProposed(chunk.tool.name, chunk.metadata)
        }
      }
    }

    // Checked separately from the tool-call branch, so each chunk is logged according to its own
    // type.
    if (chunk is SmlConversation.ToolCallResponseChunk) {
      reportToolCallResponse(chunk.tool, chunk.metadata, chunk.responseStatus)
    }
  }

  /**
   * A null metadata value is replaced by SmlMetadata.NONE before logging.
   */
  private fun reportToolCall(toolName: String, metadata: SmlMetadata?) {
    MetricsReporter.getInstance()
      .logChatBotEvent(ChatBotEvent.ToolCallEvent(toolName, metadata ?: SmlMetadata.NONE))
  }

  /**
   * Unlike the other reporters, this one passes metadata through even when it is null.
   */
  private fun reportToolCallChangeProposed(toolName: String, metadata: SmlMetadata?) {
    MetricsReporter.getInstance()
      .logChatBotEvent(
        ChatBotEvent.ToolCallFollowUpEvent(
          toolName,
          ToolCallFollowUpEvent.ToolCallStatus.PROPOSED,
          metadata,
        )
      )
  }

  private fun reportToolCallResponse(
    tool: Tool<*>,
    metadata: SmlMetadata?,
    responseStatus: ToolCallResponseStatus,
  ) {
    MetricsReporter.getInstance()
      .logChatBotEvent(
        ChatBotEvent.ToolCallResponse(
          tool.name,
          responseStatus,
          metadata ?: SmlMetadata.NONE,
        )
      )
  }

  /**
   * A null timeToFirstToken (no chunks received) is reported as Duration.ZERO, and a null metadata
   * value as NONE.
   */
  private fun reportChatCompletion(
    metadata: SmlMetadata?,
    elapsed: Duration,
    timeToFirstToken: Duration?,
    responseMode: ResponseMode,
  ) {
    MetricsReporter.getInstance()
      .logChatBotEvent(
        BotResponse(
          metadata ?: SmlMetadata.NONE,
          elapsed,
          timeToFirstToken ?: Duration.ZERO,
          when (responseMode) {
            ResponseMode.Chat -> ChatMode.CHAT
            ResponseMode.Agent -> ChatMode.AGENT_MODE
          },
        )
      )
  }

  /**
   * Emits a summary of the agent's file changes.
   *
   * @param changes The list of changes to review.
   * @param metadata Metadata to attach to the change summary.
   * @param conversationFlow The conversation flow to add the chunk to.
   * @param conversationBuffer The conversation buffer to add the chunk to.
   * @param conversationId The conversation id to attach to the chunk.
   */
  private suspend fun emitAgentChangesSummary(
    changes: List<FileChange>,
    metadata: SmlMetadata,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    conversationId: String,
  ) {
    // An empty change list emits nothing, so no empty summary appears in the timeline.
    if (changes.isEmpty()) {
      return
    }
    SmlConversation.AgentChangesSummaryChunk(conversationId, changes, metadata).let {
      // tryEmit does not suspend; it returns false if the flow cannot accept the value
      // immediately, while the buffer still records the chunk.
      conversationFlow.tryEmit(it)
      conversationBuffer.addEntry(it)
    }
  }

  /**
   * Produces a user-cancel warning built from localized strings, then ends the turn, both with
   * NONE metadata.
   */
  private suspend fun emitOnCancellation(
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    conversationId: String,
  ) {
    SmlConversation.ErrorChunk(
        conversationId,
        ModelError.Warning(
          SmlBundle.message("sml.studiobot.timeline.error.userCancel.title"),
          SmlBundle.message("sml.studiobot.timeline.error.userCancel.text"),
        ),
        SmlMetadata.NONE,
      )
      .also { conversationFlow.emit(it); conversationBuffer.addEntry(it) }
    // The EndOfMessage uses tryEmit, so it does not suspend, unlike the warning above.
    SmlConversation.EndOfMessage(conversationId, SmlMetadata.NONE).let {
      conversationFlow.tryEmit(it)
      conversationBuffer.addEntry(it)
    }
  }

  /**
   * Maps the exception to a ModelError, falling back to Generic with the exception message, and
   * attaches the handler's suggested actions.
   */
  internal suspend fun onError(
    e: Throwable,
    metadata: SmlMetadata,
    errorHandler: ErrorHandler,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    project: Project,
    conversationId: String,
  ) {
    val modelError = errorHandler.convertExceptionToModelError(e) ?: ModelError.Generic(e.message)
    logger.warn("Model error:", e)
    val actionKeys = modelError.actions
    val actions = errorHandler.convertKeysToActions(modelError.actions)

    // zip pairs each action key with its converted action; if the handler returns fewer actions
    // than keys, the extra keys are dropped.
    val actionItems = actionKeys.zip(actions).map { (key, action) ->
      convertAnActionToActionItem(action, key, project)
    }

    // The error chunk reaches the flow and buffer before the metrics event is logged.
    val chunk = SmlConversation.ErrorChunk(conversationId, modelError, metadata, actionItems)
    conversationFlow.emit(chunk)
    conversationBuffer.addEntry(chunk)

    // Log the error in the metrics reporter
    MetricsReporter.getInstance().logChatBotEvent(BotResponseError(metadata, e))
  }

  /**
   * Emits a locally created response to a user query, without querying a model.
   *
   * The flow emits the user request, followed by one [SmlConversation.ResponseChunk], followed by
   * an [SmlConversation.EndOfMessage].
   *
   * @param query The user query to display.
   * @param responseChunkFactory A factory that creates the response chunk to display, based on the
   *   generated conversation id of the request.
   * @param conversationFlow The conversation flow to add these chunks to.
   */
  override suspend fun converseAndPersistWithResponse(
    query: String,
    response: String,
    config: GenerationConfig?,
    responseChunkFactory: (String) -> SmlConversation.ResponseChunk,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
  ) {
    // The local Request supplies the conversationId that the factory-built response and the
    // EndOfMessage reuse; debug logs truncate each entry to 250 characters.
    val request = SmlConversation.Request(query).also {
      logger.debug("Emitting user query into the flow... ${it.toString().take(250)}")
      conversationFlow.emit(it)
      conversationBuffer.addEntry(it)
    }
    responseChunkFactory(request.conversationId).also {
      logger.debug("Emitting local response into the flow... ${it.toString().take(250)}")
      conversationFlow.emit(it)
      conversationBuffer.addEntry(it)
    }
    // Closes the local turn with NONE metadata and an empty list, so the flow receives exactly
    // three items: the request, one response chunk and the EndOfMessage.
    SmlConversation.EndOfMessage(request.conversationId, SmlMetadata.NONE, emptyList(), null).also {
      logger.debug("Emitting EOM into the flow... $it")
      conversationFlow.emit(it)
      conversationBuffer.addEntry(it)
    }
  }
}
