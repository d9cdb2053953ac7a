/*
 * Turns a stream of SmlConversation events into ComposeMessage objects for the chat timeline, and
 * sends each new message through a channel that is exposed as newMessagesFlow. A Request emits the
 * user's question and then, right away, an empty bot response, and switches currentState to
 * ReceivingResponse. Later ResponseChunk events are converted by processSmlChunkOrNull and handed
 * to that state, which appends them on the EDT and merges consecutive text and code into one
 * UnifiedMarkdown chunk. Each append returns a Job kept in chunkProcessingJobs, and EndOfMessage
 * waits for all of them before it adds feedback, actions and final code parsing and returns to
 * Idle. When isTlDrModeEnabled is on, chunks go into the ongoing plan step's chunk instead of the
 * message, until a CompleteStepTool call or the end of the message closes that step.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.ui.AgentChangesSummaryController
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.BotCodeParserImpl
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.PlanStepChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.StepState
import com.android.tools.adtui.compose.MarkdownProcessorReflectiveFactory
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.RestoredToolHandlerFactory
import com.google.aiplugin.agents.tools.argKlass
import com.google.aiplugin.agents.tools.plan.CompleteStepTool
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.PlanStep
import com.google.aiplugin.agents.tools.plan.PlanStepState
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.code.MimeType as JewelMimeType
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor
import kotlin.coroutines.CoroutineContext

/**
 * The conversation collector is responsible for receiving SmlConversation events/chunks and
 * processing them into a list of ComposeMessage data structures, for rendering into the timeline.
 */
class SmlConversationCollector(
  private val userAvatarProvider: () -> ImageBitmap,
  private val codeParser: BotCodeParser = BotCodeParserImpl(ProjectManager.getInstance().defaultProject),
  shouldStripLinks: () -> Boolean =
    { StudioBotFlags.getInstance().isRemoteCitationsReplaceLinksEnabled },
  private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  /** Dispatcher used to parse code blocks. */
  private val codeParsingDispatcher: CoroutineDispatcher =
    service<CodeParsingThreadProvider>().codeParsingSingleThreadDispatcher,
  /** Scope for launching jobs that process state within this collector. */
  private val scope: CoroutineScope =
    CoroutineScope(
      (SupervisorJob() + defaultDispatcher + CoroutineName("SmlConversationCollector"))
    ),
  private val activeModelProviderClass: () -> String? = { getActiveModelProviderClassName() },
) : ConversationCollector {

  private val logger = Logger.getInstance(SmlConversationCollector::class.java)

  // Backing flow for isBusyReceiving; only the currentState setter writes it, so it is true
  // exactly while a response is open.
  private val _isBusy = MutableStateFlow(false)
  override val isBusyReceiving: StateFlow<Boolean> = _isBusy.asStateFlow()

  // One processor parses user questions, single chunks and merged text alike, and the same
  // instance is passed into each ReceivingResponse.
  @VisibleForTesting
  internal val markdownProcessor: MarkdownProcessor =
    MarkdownProcessorReflectiveFactory.create(markdownParser = createMarkdownParser(shouldStripLinks))

  /**
   * The interpreter state is used to keep track of the response being received. It is updated
   * when a response starts and when it completes.
   */
  @VisibleForTesting
  var currentState: InterpreterState = InterpreterState.Idle
    // Every state change goes through this setter, so the busy flag cannot drift from the state:
    // ReceivingResponse sets isBusyReceiving to true and Idle sets it to false.
    private set(value) {
      field = value
      _isBusy.value = value !is InterpreterState.Idle
    }

  /** Generates the IDs of new messages. */
  private var messageIdGenerator: AtomicLong = AtomicLong(0)

  /** Internal channel for pushing new messages to the consumer of the surrounding flow. */
  private val messagesChannel: Channel<ComposeMessage> =
    Channel(
      onBufferOverflow = BufferOverflow.SUSPEND,
      onUndeliveredElement = { message -> logger.info("Dropping new message (no receivers): $message") },
    )

  // Holds the Jobs from appendChunk and from agent-summary updates; onCompleteMessage joins and
  // clears them, so a message is finalized only after every tracked append has run.
  private val chunkProcessingJobs: MutableList<Job> = Collections.synchronizedList(mutableListOf<Job>())

  /** Flow of messages generated by parsing an SmlConversation event stream. */
  override val newMessagesFlow: Flow<ComposeMessage> = messagesChannel.consumeAsFlow()

  // Stays true until the channel is closed for sending; after dispose cancels the channel it
  // reports false.
  @get:VisibleForTesting
  val isCollecting: Boolean
    get() = !messagesChannel.isClosedForSend

  /**
   * Processes SmlConversation.Event instances, and generates UI elements ready for rendering. The
   * state calculated by this processor is maintained internally.
   */
  override suspend fun onConversationEvent(
    event: SmlConversation,
    projectProvider: ProjectProvider,
    sessionId: String?,
  ) {
    // The handlers read and replace currentState without locking, so the order in which events
    // arrive decides the result.
    when (event) {
      is SmlConversation.Request -> onRequestEvent(event, projectProvider, sessionId)
      is SmlConversation.EndOfMessage -> onCompleteMessage(projectProvider, sessionId, event)
      is SmlConversation.ResponseChunk -> onReceiveResponseChunk(event, projectProvider, sessionId)
    }
  }

  /**
   * Called when receiving a user request. This doesn't include the response. The response may be
   * generated async.
   */
  private suspend fun onRequestEvent(
    request: SmlConversation.Request,
    projectProvider: ProjectProvider,
    sessionId: String?,
  ) {
    val state = currentState

    // A new question while a response is still open means its EndOfMessage never came; completing
    // it here joins its pending appends and returns to Idle before the new response takes over.
    if (state is InterpreterState.ReceivingResponse) {
      logger.warn("Received a user query event before the end of the previous message: $request")
      logger.warn("State was $currentState, forcefully terminating previous message")
      onCompleteMessage(projectProvider, sessionId)
    }

    // The question takes the next ID and its response, created in
    // preemptivelyEmitMessageForResponse, takes the one after, so on a fresh collector the first
    // question is 0 and its response is 1.
    val generateId = messageIdGenerator.getAndIncrement()
    val chunk: ComposeChunk =
      if (request.isMarkdown) {
        // Markdown questions are shaped like bot text: a single Markdown chunk inside a
        // UnifiedMarkdown, both holding the same parsed blocks and the question's ID.
        val blocks = markdownProcessor.processMarkdownDocument(request.text)
        ComposeChunk.UnifiedMarkdown(
          chunks =
            mutableStateListOf(
              ComposeChunk.Markdown(
                rawMarkdown = request.text,
                markdownBlocks = blocks,
                messageId = generateId,
                metadata = SmlMetadata.NONE,
              )
            ),
          rawMarkdown = request.text,
          markdownBlocks = blocks,
          messageId = generateId,
          metadata = SmlMetadata.NONE,
        )
      } else {
        // Plain-text questions keep their attachments and inline reference ranges on the chunk
        // itself.
        ComposeChunk.Text(
          text = request.text,
          messageId = generateId,
          metadata = SmlMetadata.NONE,
          attachments = request.attachments,
          inlineReferenceRanges = request.inlineReferenceRanges,
        )
      }
    // Attachments are split in two: ImageAttachment entries go to imageAttachments and every other
    // kind to otherAttachments, so each attachment lands in exactly one list.
    val message =
      ComposeMessage.UserQuestion(
        id = generateId,
        chunks = listOf(chunk),
        conversationId = request.conversationId,
        avatar = userAvatarProvider(),
        imageAttachments =
          request.attachments.mapNotNull {
            if (it is ImageAttachment) {
              it
            } else {
              null
            }
          },
        otherAttachments = request.attachments.filterNot { it is ImageAttachment },
      )
    // Channel() uses rendezvous capacity by default, and with SUSPEND overflow this send waits
    // until the timeline consumer takes the message.
    messagesChannel.send(element = message)

    // The empty bot response is emitted right after the question, so chunks that arrive later
    // already have a message to be appended to.
    preemptivelyEmitMessageForResponse(request.conversationId)
  }

  /**
   * Set up [currentState] to handle the upcoming response, which will arrive asynchronously.
   *
   * Due to async streaming nature of our API, we need to already emit a message in the timeline to
   * which we'll add response chunks. This function does that.
   */
  private suspend fun preemptivelyEmitMessageForResponse(conversationId: String) {
    // Uses the same generator as user questions, so IDs stay unique across both message kinds.
    val generatedMessageId = messageIdGenerator.getAndIncrement()

    logger.info(
      "User question sent, preemptively preparing response message with ID $generatedMessageId, " +
        "conversation ID: $conversationId"
    )
    val responseMessage = ComposeMessage.BotResponse(generatedMessageId, conversationId)
    // Records the model provider class active when the question was sent; nothing is added when it
    // is null.
    activeModelProviderClass()?.let { responseMessage.initialModelProviderClass.add(it) }
    // Setting the state here also flips isBusyReceiving to true before the response message is
    // sent to the consumer.
    currentState =
      InterpreterState.ReceivingResponse(
        message = responseMessage,
        codeParser = codeParser,
        markdownProcessor = markdownProcessor,
        edtDispatcher = edtDispatcher,
        codeParsingDispatcher = codeParsingDispatcher,
      )
    messagesChannel.send(element = responseMessage)
  }

  /** Helper function to update the state of the plan progress based on a tool call chunk. */
  private suspend fun updatePlanChunkOnNewResponseChunk(
    responseChunk: SmlConversation.ResponseChunk,
    projectProvider: ProjectProvider,
    sessionId: String?,
  ) {
    // Returns early when the flag is off or no response is open, so plan state is only touched
    // during a response.
    if (!StudioBotFlags.getInstance().isTlDrModeEnabled) return

    val response = currentState as? InterpreterState.ReceivingResponse ?: return

    // Mark the current step complete, if we receive a complete_step tool call.
    val isCompleteStepChunk =
      responseChunk is SmlConversation.ToolCallChunk && responseChunk.tool is CompleteStepTool
    // A CompleteStepTool call marks the open step Done, detaches it and returns without opening
    // another; the tool-call chunk itself then goes to the message, since no step chunk is left.
    if (isCompleteStepChunk) {
      response.completePlanStep()
      return
    }

    // If we currently have no plan step chunk, initialize one now.
    if (!response.hasPlanStepChunk) {
      // Find the ongoing step in the currently active plan.
      if (sessionId == null) return
      // Without a sessionId there is no plan to look up, so chunks go straight into the message.
      val plan = PlanManager.getPlan(sessionId)
      // Only the first ONGOING step is used; if no plan exists for the session or it has no
      // ongoing step, chunks keep going to the message.
      val step = plan?.stepStates?.firstOrNull { it.status == PlanStepState.ONGOING }
      if (step != null) {
        // Opening the step chunk before the current chunk is appended makes this chunk the first
        // one routed into the step.
        response.initializePlanChunk(step, projectProvider)
      }
    }
  }

  /** Helper function to update the state of the plan progress upon completion of a message. */
  private fun updatePlanChunkOnMessageCompletion() {
    // When the message is completed, any step still in progress is marked as cancelled.
    if (!StudioBotFlags.getInstance().isTlDrModeEnabled) return
    // Without an open response there is no step chunk to cancel.
    val response = currentState as? InterpreterState.ReceivingResponse ?: return
    // A step still open at the end of the message is marked Cancelled and detached.
    response.cancelPlanStep()
  }

  /**
   * Receive a new response chunk via the API and add it to the message. Assumes that a message has
   * already been sent via the API and added to [currentState]. If no message has been sent, this
   * will drop the chunk.
   */
  private suspend fun onReceiveResponseChunk(
    chunk: SmlConversation.ResponseChunk,
    projectProvider: ProjectProvider,
    sessionId: String?,
  ) {
    // Chunks are only appended to an open response; the null branch covers errors that arrive
    // after a failure has already returned the state to Idle.
    val state = currentState as? InterpreterState.ReceivingResponse
    if (state == null) {
      // It's very possible that state becomes Idle when response fails, so we could get an error
      // while state is Idle. In all other cases (== chunk.type is not ERROR) there should
      // definitely be a user query to respond to.
      if (chunk is SmlConversation.ErrorChunk) {
        // If we are idle, we'll send a message with the error and show that to the user
        onReceiveOneOffError(chunk, projectProvider, sessionId)
      } else {
        // Something went very wrong: we got a chunk but no message was started.
        logger.error("Dropping response chunk because we're not in the receiving state: $chunk")
      }
      return
    }

    // Plan routing is updated before the chunk is converted, so a step that this chunk opens or
    // closes already decides where the chunk is appended.
    if (StudioBotFlags.getInstance().isTlDrModeEnabled) {
      updatePlanChunkOnNewResponseChunk(chunk, projectProvider, sessionId)
    }

    val message = state.message
    logger.debug("[MSG ${message.id}] Appending chunk: $chunk")
    // Citation and file-usage chunks also update fields on the message before their chunks are
    // appended; verified text goes to the separate verified list; everything else takes the
    // regular append path.
    if (chunk is SmlConversation.CitationsChunk) {
      processCitationChunk(message, chunk, state, projectProvider)
    } else if (chunk is SmlConversation.FileUsageChunk) {
      processFileUsageChunk(message, chunk, state, projectProvider)
    } else if (chunk is SmlConversation.TextChunk && chunk.verified) {
      // Verified TextChunks become Markdown and are added at once through appendVerifiedChunk,
      // with no Job, so there is nothing for completion to await.
      val verifiedChunk =
        processSmlChunkOrNull(chunk, message, projectProvider)
          ?: return // Ignore if there is no chunk to show (eg thought chunks)
      state.appendVerifiedChunk(verifiedChunk)
    } else {
      val composeChunk =
        processSmlChunkOrNull(chunk, message, projectProvider)
          ?: return // Ignore if there is no chunk to show (eg thought chunks)
      // The returned Job is recorded so that EndOfMessage waits for this append.
      state.appendChunk(composeChunk, scope, projectProvider).also { chunkProcessingJobs += it }
    }
  }

  // Sets the message-level FileUsage with project-relative paths, then appends a chunk built from
  // the chunk as it was received.
  fun processFileUsageChunk(
    message: ComposeMessage.BotResponse,
    chunk: SmlConversation.FileUsageChunk,
    interpreterState: InterpreterState.ReceivingResponse,
    projectProvider: ProjectProvider,
  ) {
    // Each path goes through shortenFilePath, and toSet collapses entries that end up equal.
    val shortenedFileUsage =
      chunk.fileUsage.includedFiles.map { it.copy(fullPath = shortenFilePath(it.fullPath, projectProvider)) }.toSet()
    // Replaces the previous value instead of merging, so the last FileUsage chunk of a response
    // wins.
    message.fileUsage.value = FileUsage(shortenedFileUsage)
    processSmlChunkOrNull(chunk, message, projectProvider)?.let { interpreterState.appendChunk(it, scope, projectProvider).also { chunkProcessingJobs += it } }
  }

  // message.citations keeps every citation as received, while webCitations and promptCitations get
  // range-free, de-duplicated copies, and one Citations chunk is appended for each of the two
  // groups.
  fun processCitationChunk(
    message: ComposeMessage.BotResponse,
    chunk: SmlConversation.CitationsChunk,
    interpreterState: InterpreterState.ReceivingResponse,
    projectProvider: ProjectProvider,
  ) {
    message.citations.addAll(chunk.citations)

    // Web citations are de-duplicated by URL after their ranges are cleared, so two web citations
    // with the same URL but different ranges become one entry.
    chunk.copy(
        // Process the chunk to only add web citations.
        citations = chunk.citations.filterIsInstance<Citation.Web>().map { transformCitation(it, projectProvider) }.distinctBy { citationContent(it) })
      .apply {
        // Inside apply, citations means the filtered copy, not the incoming chunk's full list.
        message.webCitations.addAll(citations)
        processSmlChunkOrNull(this, message, projectProvider)?.let { interpreterState.appendChunk(it, scope, projectProvider).also { chunkProcessingJobs += it } }
      }

    // Non-web citations keep only the first per repository URL plus file path, or per local path
    // after shortening.
    chunk.copy(
        // Process the chunk to only add non-web citations, without duplicates.
        citations = chunk.citations.filterNot { it is Citation.Web }.map { transformCitation(it, projectProvider) }.distinctBy { citationContent(it) })
      .apply {
        message.promptCitations.addAll(citations)
        processSmlChunkOrNull(this, message, projectProvider)?.let { interpreterState.appendChunk(it, scope, projectProvider).also { chunkProcessingJobs += it } }
      }
  }

  // Used when an ErrorChunk arrives with no response open: it opens a response for the error's
  // conversation, appends the error and completes it at once, so the error shows as its own bot
  // message.
  private suspend fun onReceiveOneOffError(
    chunk: SmlConversation.ErrorChunk,
    project: ProjectProvider,
    sessionId: String?,
  ) {
    // This call sets currentState to ReceivingResponse, which the check below relies on.
    preemptivelyEmitMessageForResponse(chunk.conversationId)
    val state = currentState as? InterpreterState.ReceivingResponse
    if (state == null) {
      logger.error("Emitting error message failed, state is: $currentState")
      return
    }
    // Converting an ErrorChunk always yields an Error chunk, which is appended and its Job
    // tracked.
    processSmlChunkOrNull(chunk, state.message, project)
      ?.let { state.appendChunk(it, scope, project).also { chunkProcessingJobs += it } }
    // Completion joins the append job above before it marks the message done and returns to Idle.
    onCompleteMessage(project, sessionId)
  }

  /**
   * Process a single server chunk, and in the process update the state of the current message.
   * Called when receiving a streamed message from the server.
   */
  private fun processSmlChunkOrNull(
    chunk: SmlConversation.ResponseChunk,
    message: ComposeMessage,
    project: ProjectProvider,
  ): ComposeChunk? {
    // Converts an SML chunk to its Compose form. It returns null for chunks with nothing to show:
    // thought chunks, hidden tools, tool calls that cannot be restored, and agent summaries when
    // the drawer flag is on.
    return when (chunk) {
      is SmlConversation.TextChunk ->
        with(chunk) {
          // Each text chunk is parsed on its own here; merging with earlier text, and re-parsing
          // the joined text, happen later in the append path.
          ComposeChunk.Markdown(
            rawMarkdown = text,
            markdownBlocks = markdownProcessor.processMarkdownDocument(text),
            messageId = message.id,
            metadata = chunk.metadata,
            emptyList(),
          )
        }
      is SmlConversation.CodeChunk ->
        with(chunk) {
          // The rendered fenced block uses the indent-trimmed text while code keeps the original
          // chunk; a null language gives a block with no MIME type.
          ComposeChunk.Code(
            code = chunk,
            markdownBlock =
              MarkdownBlock.CodeBlock.FencedCodeBlock(
                text.trimIndent(),
                language?.let { JewelMimeType(it.mimeType) },
              ),
            actions =
              chunk.actions.mapNotNull {
                // Actions whose conversion returns null are dropped.
                it.toChunkAction(message = message, chunk = chunk, scope = scope)
              },
            messageId = message.id,
            metadata = chunk.metadata,
          )
        }
      is SmlConversation.BlockedCodeChunk ->
        with(chunk) { ComposeChunk.BlockedCode(messageId = message.id, metadata = chunk.metadata) }
      is SmlConversation.ErrorChunk ->
        with(chunk) {
          ComposeChunk.Error(
            rawMarkdown = text,
            markdownBlocks = markdownProcessor.processMarkdownDocument(text),
            messageId = message.id,
            metadata = chunk.metadata,
            error = chunk.error,
            actions = chunk.actions,
          )
        }
      is SmlConversation.CitationsChunk ->
        with(chunk) { ComposeChunk.Citations(message.id, chunk.metadata, chunk.citations) }
      is SmlConversation.FileUsageChunk ->
        with(chunk) { ComposeChunk.FileUsage(message.id, chunk.metadata, chunk.fileUsage) }
      is SmlConversation.ToolCallChunk ->
        with(chunk) {
          // Hidden tools produce no chunk, so neither their call nor their later response appears.
          if (shouldHideToolCall(toolName = tool.name)) {
            null
          } else {
            // A live call has no response yet; it is filled in when the matching
            // ToolCallResponseChunk is folded in by toolCallId in the append path.
            parseToolChunk(
              toolCallId = toolCallId,
              tool = @Suppress("UNCHECKED_CAST") (tool as Tool<Any>),
              toolHandler = toolHandler,
              args = args,
              response = null,
              responseMimeType = null,
              image = null,
              fileChanges = emptyList(),
              messageId = message.id,
              metadata = chunk.metadata,
            )
          }
        }
      is SmlConversation.ToolCallResponseChunk ->
        with(chunk) {
          if (shouldHideToolCall(toolName = tool.name)) {
            null
          } else {
            // Exists as a separate chunk only until it is appended, where it is folded into the
            // ToolCall with the same toolCallId.
            ComposeChunk.ToolCallResponse(
              tool = tool,
              toolCallId = toolCallId,
              response = response,
              responseMimeType = responseMimeType,
              image = image,
              fileChanges = fileChanges,
              messageId = message.id,
              metadata = chunk.metadata,
            )
          }
        }
      is SmlConversation.ToolCallWithResponseChunk ->
        with(chunk) {
          if (shouldHideToolCall(toolName = tool.name)) {
            null
          } else {
            // Call and response arrive together here, so RestoredToolHandlerFactory rebuilds a
            // handler from the stored args, response and metadata.
            try {
              val toolHandler = RestoredToolHandlerFactory.create(project.project, tool, args, response, toolCallMetadata)
              parseToolChunk(
                toolCallId = toolCallId,
                tool = @Suppress("UNCHECKED_CAST") (tool as Tool<Any>),
                toolHandler = toolHandler,
                args = args,
                response = response,
                responseMimeType = responseMimeType,
                image = image,
                fileChanges = fileChanges,
                messageId = message.id,
                metadata = chunk.metadata,
              )
            } catch (e: IllegalArgumentException) {
              // An IllegalArgumentException while restoring drops only this chunk, with a warning;
              // any other exception propagates to the caller.
              logger.warn("[MSG ${message.id}] Unable to restore $chunk. Tool might have changed arguments?", e)
              null
            }
          }
        }
      is SmlConversation.AgentChangesSummaryChunk -> {
        if (StudioBotFlags.getInstance().isAgentChangesDrawerEnabled) {
          // Don't show the agent summary chunk if we should see the agent changes drawer instead.
          null
        } else {
          // The controller is filled asynchronously on the default dispatcher, and the job is
          // tracked so that completion waits for the update.
          val controller = AgentChangesSummaryController(project.project)
          scope.launch(defaultDispatcher) { controller.updateControllerJob(chunk) }
            .also { chunkProcessingJobs += it }
          ComposeChunk.AgentChangesSummary(
            controller = controller,
            messageId = message.id,
            metadata = chunk.metadata,
          )
        }
      }
      is SmlConversation.ThoughtChunk -> null
      else -> {
        // Unrecognized chunk kinds are logged and skipped rather than ending the stream.
        logger.error("[MSG ${message.id}] Cannot process chunk: $chunk")
        null
      }
    }
  }

  // Builds a ToolCall chunk that keeps both the raw args map and a typed Args instance; the typing
  // step is best-effort.
  private fun <Args : Any> parseToolChunk(
    toolCallId: String,
    tool: Tool<Args>,
    toolHandler: ToolHandler,
    args: Map<String, Any?>,
    response: String?,
    responseMimeType: MimeType?,
    image: ImageAttachment?,
    fileChanges: List<FileChange>,
    messageId: Long,
    metadata: SmlMetadata,
  ): ComposeChunk.ToolCall<Args> {
    return ComposeChunk.ToolCall(
      toolCallId = toolCallId,
      tool = tool,
      toolHandler = toolHandler,
      args = args,
      parsedArgs =
        try {
          parseArgs(tool, args)
        } catch (ignored: Exception) {
          // Any exception from parsing is swallowed and NoArgs is stored in parsedArgs, so the
          // chunk is still shown.
          NoArgs as Args
        },
      response = response,
      responseMimeType = responseMimeType,
      image = image,
      fileChanges = fileChanges,
      messageId = messageId,
      metadata = metadata,
    )
  }

  private fun <Args : Any> parseArgs(tool: Tool<Args>, args: Map<String, Any?>): Args {
    // Any exception thrown here is caught by parseToolChunk.
    return ReflectionUtil.instantiateArgs(tool.argKlass, args)
  }

  /**
   * Finishes the message currently being received, once all pending chunk processing jobs are
   * done.
   */
  private suspend fun onCompleteMessage(
    project: ProjectProvider,
    sessionId: String?,
    chunk: SmlConversation.EndOfMessage? = null,
  ) {
    // All append and summary jobs must finish first, so the chunk list is final before feedback,
    // actions and code parsing look at it.
    chunkProcessingJobs.joinAll()
    // Cleared so that the next response starts with no leftover jobs.
    chunkProcessingJobs.clear()
    val state = currentState as? InterpreterState.ReceivingResponse
    // A completion with no open response is logged, and the state is forced to Idle, which also
    // clears isBusyReceiving.
    if (state == null) {
      logger.error("Received a message completion event while not receiving a message")
      currentState = InterpreterState.Idle
      return
    }

    if (StudioBotFlags.getInstance().isTlDrModeEnabled) {
      // Any step still open is marked Cancelled before the message is closed.
      updatePlanChunkOnMessageCompletion()
    }

    // Set code block integration metadata from the message.
    chunk?.codeBlockMetadata?.let { state.message.codeBlockIntegrationMetadata.addAll(it) }

    // The feedback model below comes from the last chunk's metadata, and only when that metadata
    // is not NONE and supports feedback.
    val messageId = state.message.id
    logger.info("Message completion received for message $messageId")

    // Setup the feedback dialog
    state.message.chunks
      .lastOrNull()
      ?.metadata
      ?.takeIf { it != SmlMetadata.NONE && it.isFeedbackSupported }
      ?.let { state.message.feedbackModel.value = MessageFeedbackModel.createInstance(it) }

    // Add quick action buttons
    if (chunk != null && chunk.actions.isNotEmpty()) {
      // Quick actions from EndOfMessage become a trailing Actions chunk; this append runs on the
      // EDT like the others but is not added to chunkProcessingJobs.
      val actionsChunk = ComposeChunk.Actions(messageId, chunk.metadata, chunk.actions)
      state.appendChunk(actionsChunk, scope, project)
    }

    // markCompleted starts parsing of the final code block and clears inProgress; the state then
    // goes back to Idle, ready for the next Request.
    state.markCompleted(scope, project)
    currentState = InterpreterState.Idle
  }

  override fun dispose() {
    // Cancelling the channel ends newMessagesFlow, and any message not yet delivered goes to
    // onUndeliveredElement and is logged; cancelling the scope then stops pending appends and
    // parsing.
    messagesChannel.cancel(CancellationException("Disposing..."))
    scope.cancel("Disposing")
  }

  // Key used to drop duplicate citations: the repository URL followed by the file path, the local
  // path, or the web URL; two citations with the same key count as one even if other fields
  // differ.
  private fun citationContent(citation: Citation) =
    when (citation) {
      is Citation.RemoteRepository -> citation.repositoryUrl + citation.filePath
      is Citation.LocalFile -> citation.filePath
      is Citation.Web -> citation.url
    }

  // Clears the range of every citation and makes local paths project-relative, so citations that
  // differ only by range collapse under citationContent.
  private fun transformCitation(citation: Citation, projectProvider: ProjectProvider) =
    when (citation) {
      is Citation.RemoteRepository -> citation.copy(range = TextRange.EMPTY_RANGE)
      is Citation.LocalFile ->
        citation.copy(
          range = TextRange.EMPTY_RANGE,
          filePath = shortenFilePath(citation.filePath, projectProvider),
        )
      is Citation.Web -> citation.copy(range = TextRange.EMPTY_RANGE)
    }

  // Makes a path relative to the project directory, so a file at <project>/app/src/Main.kt becomes
  // app/src/Main.kt. The path is returned unchanged when the file is not in the local file system,
  // the project directory is unknown, or the file lies outside it.
  private fun shortenFilePath(filePath: String, projectProvider: ProjectProvider): String {
    val virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath) ?: return filePath
    val projectPath = projectProvider.project.guessProjectDir() ?: return filePath
    return VfsUtilCore.getRelativePath(virtualFile, projectPath) ?: filePath
  }

  // Idle holds no data, so each new ReceivingResponse starts with fresh plan-step and path
  // tracking.
  sealed interface InterpreterState {
    /** This interpreter is not currently interpreting anything. */
    object Idle : InterpreterState

    /** Interpreter is currently interpreting a message, to be added to [message]. */
    class ReceivingResponse(
      val message: ComposeMessage.BotResponse,
      private val codeParser: BotCodeParser,
      private val markdownProcessor: MarkdownProcessor,
      /** Dispatch for code using standard IDE APIs */
      private val edtDispatcher: CoroutineContext,
      /** Dispatcher for parsing code outside IDEs threads */
      private val codeParsingDispatcher: CoroutineDispatcher,
    ) : InterpreterState {
      /**
       * The open plan step chunk, if any; while it is set, new chunks go into it instead of the
       * message, and MutableStateFlow supplies the compareAndSet used to detach it.
       */
      private val currentPlanStepChunk = MutableStateFlow<PlanStepChunk?>(null)
      /**
       * Collects the paths seen in this response's chunks and is passed to linkifyMarkdown.
       */
      private val pathTracker = PathTracker()
      val hasPlanStepChunk: Boolean
        get() = currentPlanStepChunk.value != null

      /**
       * The loop repeats only if the value changed between the read and the compareAndSet; with no
       * open step it just writes null once.
       */
      fun completePlanStep() {
        // Atomically update the state to Done, and replace the current planStepChunk with null.
        do {
          val prev = currentPlanStepChunk.value
          prev?.state?.value = StepState.Done
        } while (!currentPlanStepChunk.compareAndSet(prev, null))
      }

      /**
       * Called at the end of a message; when no step is open the value simply stays null.
       */
      fun cancelPlanStep() {
        // Atomically update the state to Cancelled, and replace currentPlanStepChunk with null.
        do {
          val prev = currentPlanStepChunk.value
          prev?.state?.value = StepState.Cancelled
        } while (!currentPlanStepChunk.compareAndSet(prev, null))
      }

      /**
       * Opens a chunk for the step, makes it the target of appendChunk, and adds it to the message
       * on the EDT, suspending until that add is done.
       */
      suspend fun initializePlanChunk(planStep: PlanStep, projectProvider: ProjectProvider) {
        if (!StudioBotFlags.getInstance().isTlDrModeEnabled) {
          Logger.getInstance(ReceivingResponse::class.java)
            .error(
              "Unexpected request to initialize plan chunk when TLDR mode flag is disabled."
            )
          return
        }
        val chunk = PlanStepChunk.fromStep(planStep, projectProvider, message.id)
        // Set before the EDT add, so routing switches to the step as soon as it opens.
        currentPlanStepChunk.value = chunk
        withContext(edtDispatcher) { message.appendChunk(chunk) }
      }

      /**
       * Note: this function should only be called for new chunks from a single API request.
       * Otherwise the logic to merge consecutive chunks will fail.
       */
      fun appendChunk(
        chunk: ComposeChunk,
        scope: CoroutineScope,
        projectProvider: ProjectProvider,
      ): Job {
        // The target is chosen now, on the caller's thread rather than inside the launched job, so
        // a step that opens or closes later does not move this chunk.
        val currentChunkContainer: ChunkContainer = currentPlanStepChunk.value ?: message
        return appendChunkToChunkContainer(chunk, scope, projectProvider, currentChunkContainer)
      }

      /**
       * Every timeline edit runs in a job on the EDT, and the caller keeps the returned Job.
       */
      private fun appendChunkToChunkContainer(
        chunk: ComposeChunk,
        scope: CoroutineScope,
        projectProvider: ProjectProvider,
        chunkContainer: ChunkContainer,
      ) =
        scope.launch(edtDispatcher) {
          // Paths are recorded from every chunk, including non-text ones, before any linkification
          // below.
          pathTracker.recognizePaths(chunk)
          when (chunk) {
            is ComposeChunk.ToolCallResponse -> {
              // A response replaces its ToolCall in the same container; singleOrNull finds nothing
              // when zero or several calls share the ID, and then the response is not shown.
              val newChunk =
                chunkContainer.chunks.singleOrNull {
                  it is ComposeChunk.ToolCall<*> && it.toolCallId == chunk.toolCallId
                } as? ComposeChunk.ToolCall<*>
              if (newChunk != null) {
                // A new ToolCall that carries the response replaces the old instance instead of
                // changing it.
                chunkContainer.replaceChunk(
                  newChunk,
                  addResponse(
                    toolCall = newChunk,
                    newResponse = chunk.response,
                    newResponseMimeType = chunk.responseMimeType,
                    newImage = chunk.image,
                    fileChanges = chunk.fileChanges,
                  ),
                )
              }
            }

            // Hack to merge multiple text, markdown and code chunks together
            is ComposeChunk.Text,
            is ComposeChunk.Markdown,
            is ComposeChunk.UnifiedMarkdown,
            is ComposeChunk.Code -> {
              // Text, markdown and code gather in the container's last UnifiedMarkdown, which is
              // created empty when the last chunk is anything else, so a tool call between two
              // texts splits them into two unified chunks.
              val unifiedMarkdownChunk = getOrCreateLastUnifiedMarkdownChunk(chunkContainer)
              // Three cases: extend the trailing Markdown, extend the trailing code block, or
              // close the previous part and add a new one.
              if (shouldMergeMarkdownChunks(unifiedMarkdownChunk, chunk)) {
                // Merge new markdown chunk into the existing markdown chunk
                val index = unifiedMarkdownChunk.chunks.size - 1
                // The casts hold because shouldMergeMarkdownChunks already checked both chunk
                // types.
                val lastChunk = unifiedMarkdownChunk.chunks[index] as ComposeChunk.Markdown
                val newMarkdownChunk =
                  mergeMarkdownChunks(lastChunk, chunk as ComposeChunk.Markdown, projectProvider)
                unifiedMarkdownChunk.replaceChunk(index, newMarkdownChunk)
                // The unified text is rebuilt by cutting the old part off its end and adding the
                // merged part; for example 'Intro ' followed by the part 'Hel', merged with 'lo',
                // gives 'Intro ' + 'Hello'.
                val newMarkdown = unifiedMarkdownChunk.rawMarkdown.removeSuffix(lastChunk.rawMarkdown) +
                    newMarkdownChunk.rawMarkdown
                // The UnifiedMarkdown is replaced by a new instance with re-parsed blocks built
                // from the same chunk list, and the container swaps it in.
                replaceUnifiedMarkdownChunkWithNewMarkdown(
                  unifiedMarkdownChunk,
                  newMarkdown,
                  newMarkdownChunk.metadata,
                ) { oldChunk, newChunk -> chunkContainer.replaceChunk(oldChunk, newChunk) }
              } else if (shouldMergeCodeChunks(unifiedMarkdownChunk, chunk)) {
                // Merge new code chunk into the existing code chunk
                val index = unifiedMarkdownChunk.chunks.size - 1
                // The casts hold because shouldMergeCodeChunks already checked both chunk types.
                val lastChunk = unifiedMarkdownChunk.chunks[index] as ComposeChunk.Code
                val newCodeChunk = mergeCodeChunks(lastChunk, chunk as ComposeChunk.Code)
                unifiedMarkdownChunk.replaceChunk(index, newCodeChunk)
                // Only the new code text is added, because the fence opened by the earlier code
                // chunk is still open at the end of the raw markdown.
                val newMarkdown = unifiedMarkdownChunk.rawMarkdown + chunk.code.text
                replaceUnifiedMarkdownChunkWithNewMarkdown(
                  unifiedMarkdownChunk,
                  newMarkdown,
                  newCodeChunk.metadata,
                ) { oldChunk, newChunk -> chunkContainer.replaceChunk(oldChunk, newChunk) }
              } else {
                // Before a new part starts, a code block ending the unified chunk has its final
                // text, so it is parsed and given actions now.
                parseLastCodeChunkAndAddActionsIfNeeded(
                  unifiedMarkdownChunk = unifiedMarkdownChunk,
                  scope = scope,
                  edtDispatcher = edtDispatcher,
                  codeParsingDispatcher = codeParsingDispatcher,
                  project = projectProvider,
                )
                // Only Markdown and Code reach the two helpers; Text and UnifiedMarkdown chunks
                // are appended to the container as they are.
                when (chunk) {
                  is ComposeChunk.Markdown ->
                    processNewMarkdownChunk(
                      unifiedMarkdownChunk = unifiedMarkdownChunk,
                      chunk = chunk,
                      projectProvider = projectProvider,
                      onReplaceChunk = { oldChunk, newChunk -> chunkContainer.replaceChunk(oldChunk, newChunk) },
                    )
                  is ComposeChunk.Code ->
                    processNewCodeChunk(
                      unifiedMarkdownChunk = unifiedMarkdownChunk,
                      chunk = chunk,
                      onReplaceChunk = { oldChunk, newChunk -> chunkContainer.replaceChunk(oldChunk, newChunk) },
                    )
                  else -> chunkContainer.appendChunk(chunk)
                }
              }
            }
            else -> chunkContainer.appendChunk(chunk)
          }
        }

      /**
       * Copies a ToolCall, keeping every field except the response, its MIME type, the image and
       * the file changes.
       */
      private fun <Args : Any> addResponse(
        toolCall: ComposeChunk.ToolCall<Args>,
        newResponse: String?,
        newResponseMimeType: MimeType?,
        newImage: ImageAttachment?,
        fileChanges: List<FileChange>,
      ): ComposeChunk.ToolCall<Args> {
        return ComposeChunk.ToolCall(
          toolCallId = toolCall.toolCallId,
          tool = toolCall.tool,
          toolHandler = toolCall.toolHandler,
          args = toolCall.args,
          parsedArgs = toolCall.parsedArgs,
          response = newResponse,
          responseMimeType = newResponseMimeType,
          image = newImage,
          fileChanges = fileChanges,
          messageId = toolCall.messageId,
          metadata = toolCall.metadata,
        )
      }

      /** Append a chunk to the verified response. */
      fun appendVerifiedChunk(chunk: ComposeChunk) {
        // Create the unified markdown chunk of the verified response if we don't have one yet.
        if (message.verifiedResponseChunks.isEmpty()) {
          // The verified list always starts with one UnifiedMarkdown at index 0, and all verified
          // text and code are folded into it.
          val newUnifiedMarkdownChunk =
            ComposeChunk.UnifiedMarkdown(
              chunks = mutableStateListOf(),
              rawMarkdown = "",
              markdownBlocks = listOf(),
              messageId = message.id,
              metadata = SmlMetadata.NONE,
            )
          message.verifiedResponseChunks.add(newUnifiedMarkdownChunk)
        }

        // Get the current unified markdown chunk
        val unifiedMarkdownChunk =
          message.verifiedResponseChunks[0] as ComposeChunk.UnifiedMarkdown
        // From onReceiveResponseChunk only Markdown arrives here. Unlike the main path,
        // neighbouring chunks are never merged; each one is added as its own part.
        if (chunk is ComposeChunk.Markdown) {
          val newRawMarkdown = unifiedMarkdownChunk.rawMarkdown + chunk.rawMarkdown
          unifiedMarkdownChunk.addChunk(chunk)
          updateVerifiedUnifiedMarkdownChunks(
            newRawMarkdown,
            unifiedMarkdownChunk,
            chunk.metadata,
          )
        } else if (chunk is ComposeChunk.Code) {
          // Each verified code chunk is opened and closed at once: the fence start, the code text,
          // then the end markup computed from the text as it was before this chunk.
          val newRawMarkdown =
            "${unifiedMarkdownChunk.rawMarkdown}${codeBlockStartMarkdown(chunk)}${chunk.code.text}" +
              codeBlockEndMarkdown(unifiedMarkdownChunk.rawMarkdown)
          unifiedMarkdownChunk.addChunk(chunk)
          updateVerifiedUnifiedMarkdownChunks(
            newRawMarkdown,
            unifiedMarkdownChunk,
            chunk.metadata,
          )
        } else {
          // Anything other than Markdown or Code is stored after the unified chunk as a separate
          // entry.
          message.verifiedResponseChunks.add(chunk)
        }
      }

      /**
       * Called once per message, after pending appends are joined; it parses a code block ending
       * the last top-level UnifiedMarkdown, since no later chunk will do so, then clears
       * inProgress while the parse runs in a launched job.
       */
      fun markCompleted(scope: CoroutineScope, project: ProjectProvider) {
        message.chunks
          .filterIsInstance<ComposeChunk.UnifiedMarkdown>()
          .lastOrNull()
          ?.let {
            parseLastCodeChunkAndAddActionsIfNeeded(
              it,
              scope,
              edtDispatcher,
              codeParsingDispatcher,
              project,
            )
          }
        message.inProgress.value = false
      }

      private fun getOrCreateLastUnifiedMarkdownChunk(
        chunkContainer: ChunkContainer
      ): ComposeChunk.UnifiedMarkdown {
        // Create a new unified markdown chunk if the last chunk is not a unified markdown chunk
        if (chunkContainer.chunks.lastOrNull() !is ComposeChunk.UnifiedMarkdown) {
          val newUnifiedMarkdownChunk =
            ComposeChunk.UnifiedMarkdown(
              chunks = mutableStateListOf(),
              rawMarkdown = "",
              markdownBlocks = listOf(),
              messageId = message.id,
              metadata = SmlMetadata.NONE,
            )
          chunkContainer.appendChunk(newUnifiedMarkdownChunk)
        }
        val lastChunk = chunkContainer.chunks.lastOrNull()
        // Fails with IllegalArgumentException unless the container's last chunk is now a
        // UnifiedMarkdown.
        require(lastChunk is ComposeChunk.UnifiedMarkdown)
        return lastChunk
      }

      private fun shouldMergeMarkdownChunks(
        unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
        chunk: ComposeChunk,
      ): Boolean {
        // Merge markdown chunks if the previous unified markdown chunk ends with a markdown chunk and new chunk is a markdown chunk.
        return unifiedMarkdownChunk.chunks.isNotEmpty() &&
          unifiedMarkdownChunk.chunks.last() is ComposeChunk.Markdown &&
          chunk is ComposeChunk.Markdown
      }

      /**
       * Code merges when the last part is code and the languages match or either is null or
       * UNKNOWN; a typed chunk followed by an UNKNOWN one merges, while two different known
       * languages start a new block.
       */
      private fun shouldMergeCodeChunks(
        unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
        chunk: ComposeChunk,
      ): Boolean {
        if (unifiedMarkdownChunk.chunks.isEmpty()) {
          return false
        }
        val prev = unifiedMarkdownChunk.chunks.last()
        return prev is ComposeChunk.Code &&
          chunk is ComposeChunk.Code &&
          (isUnspecified(prev.code.language) ||
            isUnspecified(chunk.code.language) ||
            prev.code.language == chunk.code.language)
      }

      private fun isUnspecified(mimeType: MimeType?) =
        mimeType == null || mimeType == MimeType.UNKNOWN

      /**
       * Passes both texts to linkifyMarkdown and re-parses the result; the merged chunk keeps
       * prev's message ID and takes next's metadata.
       */
      private fun mergeMarkdownChunks(
        prev: ComposeChunk.Markdown,
        next: ComposeChunk.Markdown,
        projectProvider: ProjectProvider,
      ): ComposeChunk.Markdown {
        // Linkify the markdown of both chunks together.
        val newText =
          linkifyMarkdown(
            markdown = prev.rawMarkdown,
            nextChunk = next.rawMarkdown,
            project = projectProvider.project,
            pathTracker = pathTracker,
          )
        return ComposeChunk.Markdown(
          rawMarkdown = newText,
          markdownBlocks = markdownProcessor.processMarkdownDocument(newText),
          messageId = prev.messageId,
          metadata = next.metadata,
          emptyList(),
        )
      }

      /**
       * Joins the two code texts in a copy of prev and keeps prev's language even when next had
       * one, so a null language followed by a typed chunk merges as null; diff stats are
       * recomputed from the full text.
       */
      private fun mergeCodeChunks(
        prev: ComposeChunk.Code,
        next: ComposeChunk.Code,
      ): ComposeChunk.Code {
        val text = prev.code.text + next.code.text
        val newCodeChunk = prev.code.copy(text = text)
        val language = prev.code.language
        return prev.copy(
          code = newCodeChunk,
          markdownBlock = MarkdownBlock.CodeBlock.FencedCodeBlock(text, language?.let { JewelMimeType(it.mimeType) }),
          codeDiffStats = calculateDiffMetadata(text, language),
        )
      }

      /**
       * Counts added and deleted lines for DIFF code only, skipping the +++ and --- headers; lines
       * '--- a/x', '+++ b/x', '-old', '+new', '+more' give 2 added and 1 deleted.
       */
      private fun calculateDiffMetadata(
        text: String,
        language: MimeType?,
      ): ComposeChunk.CodeDiffStats? {
        // Any language other than DIFF, including null, yields no stats.
        if (language == null || language != MimeType.DIFF) {
          return null
        }
        var added = 0
        var deleted = 0
        for (line in text.lines()) {
          if (line.startsWith("+") && !line.startsWith("+++")) {
            added++
          } else if (line.startsWith("-") && !line.startsWith("---")) {
            deleted++
          }
        }
        // The file name falls back to the literal Diff when none can be extracted.
        return ComposeChunk.CodeDiffStats(
          fileName = text.extractFilenameFromDiff() ?: "Diff",
          addedLines = added,
          deletedLines = deleted,
        )
      }

      /**
       * Starts background parsing of the code part that ends the unified chunk, and does nothing
       * if that last part is not code or the override property is set.
       */
      private fun parseLastCodeChunkAndAddActionsIfNeeded(
        unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
        scope: CoroutineScope,
        edtDispatcher: CoroutineContext,
        codeParsingDispatcher: CoroutineDispatcher,
        project: ProjectProvider,
      ) {
        // Skip if the last chunk of the unifed markdown chunk is not code chunk
        if (
          unifiedMarkdownChunk.chunks.isEmpty() ||
            unifiedMarkdownChunk.chunks.last() !is ComposeChunk.Code
        ) {
          return
        }
        // Check if the property "studiobot.disable.code.actions.override" is true. If so, do not add code actions
        if (System.getProperty("studiobot.disable.code.actions.override").toBoolean()) {
          // An unset property reads as null, and null.toBoolean() is false, so code actions are on
          // unless the property is set.
          return
        }
        val index = unifiedMarkdownChunk.chunks.size - 1
        val lastChunk = unifiedMarkdownChunk.chunks[index] as ComposeChunk.Code
        val code = lastChunk.code
        // This is the block's zero-based position among code parts only: for parts [Markdown,
        // Code, Markdown, Code], index is 3 and currentChunkIndex is 1.
        val currentChunkIndex =
          unifiedMarkdownChunk.chunks.count { it is ComposeChunk.Code }.toLong() - 1
        // Parsing runs on codeParsingDispatcher, off the EDT, and this job is not added to
        // chunkProcessingJobs.
        scope.launch(codeParsingDispatcher) {
          parseCodeChunkAndAddActions(
            project = project,
            codeParser = codeParser,
            code = code,
            chunkWithCode = lastChunk,
            scope = scope,
            edtDispatcher = edtDispatcher,
            currentChunkIndex = currentChunkIndex,
            unifiedMarkdownChunk = unifiedMarkdownChunk,
            index = index,
          )
        }
      }

      /**
       * Re-parses the whole raw text into a fresh UnifiedMarkdown and hands the old and new chunks
       * to onReplaceChunk, which swaps them in the container.
       */
      private fun replaceUnifiedMarkdownChunkWithNewMarkdown(
        unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
        newRawMarkdown: String,
        metadata: SmlMetadata,
        onReplaceChunk: (ComposeChunk, ComposeChunk) -> Unit,
      ) {
        onReplaceChunk(
          unifiedMarkdownChunk,
          ComposeChunk.UnifiedMarkdown(
            chunks = unifiedMarkdownChunk.chunks,
            rawMarkdown = newRawMarkdown,
            markdownBlocks = markdownProcessor.processMarkdownDocument(newRawMarkdown),
            messageId = message.id,
            metadata = metadata,
          ),
        )
      }

      /** Linkify citations and add the markdown chunk to the unified markdown chunk */
      private fun processNewMarkdownChunk(
        unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
        chunk: ComposeChunk.Markdown,
        projectProvider: ProjectProvider,
        onReplaceChunk: (ComposeChunk, ComposeChunk) -> Unit,
      ) {
        // Reached only when the last part is not Markdown, since a trailing Markdown part would
        // have been merged instead.
        val lastChunk = unifiedMarkdownChunk.chunks.lastOrNull()
        val newMarkdown =
          linkifyMarkdown(
            markdown = chunk.rawMarkdown,
            project = projectProvider.project,
            pathTracker = pathTracker,
          )
        // The stored chunk holds the linkified text, re-parsed, not the text it arrived with.
        val newChunk =
          chunk.copy(
            rawMarkdown = newMarkdown,
            markdownBlocks = markdownProcessor.processMarkdownDocument(newMarkdown),
          )
        // First part of an empty unified chunk: the text is added with no separator.
        if (lastChunk == null) {
          // Add markdown chunk
          val newRawMarkdown = unifiedMarkdownChunk.rawMarkdown + newMarkdown
          unifiedMarkdownChunk.addChunk(newChunk)
          replaceUnifiedMarkdownChunkWithNewMarkdown(
            unifiedMarkdownChunk,
            newRawMarkdown,
            newChunk.metadata,
            onReplaceChunk,
          )
        } else if (lastChunk is ComposeChunk.Code) {
          // The last chunk is a code chunk and the new chunk is a markdown chunk
          // We need to start a new markdown block
          val newMarkdownBeginning = codeBlockEndMarkdown(unifiedMarkdownChunk.rawMarkdown)
          // After code, the end markup, computed from the current text, closes the open fence
          // before the new text.
          val newRawMarkdown = unifiedMarkdownChunk.rawMarkdown + newMarkdownBeginning + newMarkdown
          // Add markdown chunk
          unifiedMarkdownChunk.addChunk(newChunk)
          replaceUnifiedMarkdownChunkWithNewMarkdown(
            unifiedMarkdownChunk,
            newRawMarkdown,
            newChunk.metadata,
            onReplaceChunk,
          )
        }
      }

      /** Add code chunk to the unified markdown chunk */
      private fun processNewCodeChunk(
        unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
        chunk: ComposeChunk.Code,
        onReplaceChunk: (ComposeChunk, ComposeChunk) -> Unit,
      ) {
        // Starts a code block with this chunk's opening fence; merging into an existing block is
        // decided earlier by shouldMergeCodeChunks.
        val lastChunk = unifiedMarkdownChunk.chunks.lastOrNull()
        if (lastChunk == null || lastChunk is ComposeChunk.Markdown) {
          // Add code chunk st the end and replace the unified markdown chunk with new chunk
          val newRawMarkdown =
            unifiedMarkdownChunk.rawMarkdown +
              codeBlockStartMarkdown(chunk) +
              chunk.code.text
          unifiedMarkdownChunk.addChunk(chunk)
          replaceUnifiedMarkdownChunkWithNewMarkdown(
            unifiedMarkdownChunk,
            newRawMarkdown,
            chunk.metadata,
            onReplaceChunk,
          )
        } else if (lastChunk is ComposeChunk.Code) {
          // The last chunk is a code chunk and the new chunk is a code chunk
          if (lastChunk.code.language != chunk.code.language) {
            // Start a new code block
            val newRawMarkdownEnding = codeBlockEndMarkdown(unifiedMarkdownChunk.rawMarkdown)
            // Two different known languages: the current fence is closed, a fence for the new
            // language is opened, and then the text is added.
            val newRawMarkdowAddition =
              newRawMarkdownEnding + codeBlockStartMarkdown(chunk) + chunk.code.text
            val newRawMarkdown = unifiedMarkdownChunk.rawMarkdown + newRawMarkdowAddition
            unifiedMarkdownChunk.addChunk(chunk)
            replaceUnifiedMarkdownChunkWithNewMarkdown(
              unifiedMarkdownChunk,
              newRawMarkdown,
              chunk.metadata,
              onReplaceChunk,
            )
          }
        }
      }

      /**
       * Rebuilds the verified UnifiedMarkdown from the full text and stores it at index 0, the
       * slot that appendVerifiedChunk reads from.
       */
      private fun updateVerifiedUnifiedMarkdownChunks(
        newRawMarkdown: String,
        unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
        metadata: SmlMetadata,
      ) {
        val newUnifiedMarkdownChunk =
          ComposeChunk.UnifiedMarkdown(
            chunks = unifiedMarkdownChunk.chunks,
            rawMarkdown = newRawMarkdown,
            markdownBlocks = markdownProcessor.processMarkdownDocument(newRawMarkdown),
            messageId = unifiedMarkdownChunk.messageId,
            metadata = metadata,
          )
        message.verifiedResponseChunks[0] = newUnifiedMarkdownChunk
      }
    }
  }
}
