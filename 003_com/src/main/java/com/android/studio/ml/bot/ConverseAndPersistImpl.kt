/*
 * Runs one user turn of a chat or agent conversation and records it. The user request is emitted
 * into conversationFlow and added to the session before any checks, so it is recorded even when
 * the turn ends in an error. After the context-sharing and model checks, raw model responses pass
 * through llmFlowHandler, which fills shared collections and currentMetadata, and then through
 * chunking, timing and collection. Once the stream ends, citations and file usage follow as
 * separate chunks, and an end-of-message closes the turn.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.aida.docstringToCodeBlock
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.IntegrateCodeBlockMetadata as Metadata
import com.android.tools.idea.studiobot.ActionItem as Action
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.RunConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * The whole body runs with botModel as the receiver. Precondition failures emit an error and
 * return normally instead of throwing.
 */
internal suspend fun converseAndPersistOnIo(
  config: GenerationConfig?,
  botModel: BotModelImpl,
  displayText: String,
  attachments: List<Attachment>,
  inlineReferenceRanges: List<TextRange>,
  isMarkdown: Boolean,
  conversationFlow: MutableSharedFlow<SmlConversation>,
  session: Session,
  project: Project,
  responseMode: ResponseMode,
  modelProvider: ModelProvider,
  prompt: Prompt,
  agent: Agent,
  verifiedResponseHandler: VerifiedResponseHandler?,
  agentChangesDrawerState: AgentChangesDrawerState?,
): Unit = with(botModel) {
  // This monotonic mark is the reference both for time to first token and for the total duration
  // passed to the completion handler.
  val startTime = TimeSource.Monotonic.markNow()
  // Set once the first chunk arrives; read again when the response completes
  var timeToFirstToken: Duration? = null

  // A null config means the default CHAT_GENERATION_CONFIG is used for both chat and agent runs.
  val generationConfig = config ?: CHAT_GENERATION_CONFIG

  logger.debug("Emitting user query into the flow...")

  val request =
    SmlConversation.Request(
      displayText,
      attachments = attachments,
      inlineReferenceRanges = inlineReferenceRanges,
      isMarkdown = isMarkdown,
    )

  // The request is emitted before the agent and model checks below, so it shows up even if an
  // error follows right after.
  conversationFlow.emit(request)
  session.addEntry(request)

  // Clear the invalid attachments
  ContextDrawerPersister.getInstance().removeInvalidAttachments(project)

  // Only Agent mode requires context sharing. Chat mode skips this check. The error names the
  // settings menu text of the first-party branding, and the function returns before any model
  // call.
  if (
    responseMode == ResponseMode.Agent &&
      !ContextSharingSettingsProvider.isContextSharingAllowed(project)
  ) {
    val error =
      ModelError.Error(
        SmlBundle.message("sml.studiobot.agentmode.requires.context.title"),
        SmlBundle.message(
          "sml.studiobot.agentmode.requires.context",
          DefaultBrandingProviderFactory.forFirstParty().settingsMenuText,
        ),
      )
    emitError(request, error, conversationFlow, session)
    return
  }

  logger.debug("Sending query to the model...")

  // llmFlowHandler fills these while responses arrive, and they are read after the flow completes.
  // fileUsage is a var because the handler returns a replacement value for each response.
  val citations = mutableSetOf<Citation>()
  val integrateCodeBlockMetadata = mutableSetOf<Metadata>()
  val currentMetadata = MutableStateFlow(SmlMetadata.NONE)
  val actions = mutableListOf<Action>()
  var fileUsage = FileUsage()
  // A recorder exists only when context compression is enabled. Chat mode uses it to compress the
  // prompt, and agent mode passes it through the invocation context.
  val recorder =
    when {
      StudioBotFlags.getInstance().isContextCompressionEnabled ->
        session.getContextCompressionRecorder()
      else -> null
    }
  // Only in-memory image attachments become blobs. They are used only in agent mode, through the
  // invocation context.
  val images =
    attachments
      .filterIsInstance<Attachment.InMemoryImage>()
      .map {
        Blob(
          it.painter.value.imageBytes,
          it.mimeType,
        )
      }

  val invocationContext =
    if (responseMode == ResponseMode.Agent) {
      // The agent folder is ".agent" under the first content root. For a root R this gives
      // R/.agent. It is null when the project has no content roots or when any exception is thrown
      // while resolving it.
      val memoryFilesPath =
        try {
          ProjectRootManager.getInstance(project)
            .contentRoots
            .firstOrNull()
            ?.toNioPath()
            ?.resolve(".agent")
        } catch (e: Exception) {
          null
        }
      // A fresh random task id is generated for every agent invocation.
      InvocationContext.create(
        project,
        session.sessionInfo.id.orEmpty(),
        agentTaskId = UUID.randomUUID().toString(),
        imageAttachments = images,
        contextCompressionRecorder = recorder,
        tokenUsageReporter = agentInvocationHook(session),
        agentFolder = memoryFilesPath,
      )
    } else {
      null
    }

  // If no current or default model is available, an error is emitted and the function returns,
  // with no end-of-message.
  val model =
    chatModelManager().getCurrentChatModelOrDefault()
      ?: run {
        val error =
          ModelError.Error(
            SmlBundle.message("sml.studiobot.error.no.model.selected.title.text"),
            SmlBundle.message("sml.studiobot.error.no.model.selected.message.text"),
          )
        emitError(request, error, conversationFlow, session)
        return
      }

  val errorHandler = modelProvider.errorHandler
  // Compression applies only to chat prompts. Agent mode gets the original prompt, with the
  // recorder handed over through the invocation context instead.
  val processedPrompt =
    if (recorder != null && responseMode == ResponseMode.Chat) {
      prompt.compressIfNecessary(project, model, recorder)
    } else {
      prompt
    }
  // Generate a response from the LLM
  val chunks =
    try {
      val llmFlow =
        when (responseMode) {
          ResponseMode.Chat -> model.generateContent(processedPrompt, generationConfig)
          ResponseMode.Agent -> {
            // This holds because invocationContext is always created when responseMode is Agent.
            assert(invocationContext != null) { "Expected invocation context to be set in agent mode." }
            agent.run(
              invocationContext!!,
              model,
              processedPrompt,
              RunConfig(),
              generationConfig,
            )
          }
        }
      // Each raw response goes through llmFlowHandler before chunking, so citations, actions and
      // metadata are current when the chunk built from that response is produced.
      llmFlow
        .onEach { response ->
          fileUsage =
            llmFlowHandler(
              response = response,
              currentMetadata = currentMetadata,
              model = model,
              session = session,
              agent = agent,
              citations = citations,
              fileUsage = fileUsage,
              actions = actions,
              integrateCodeBlockMetadata = integrateCodeBlockMetadata,
              responseMode = responseMode,
              invocationContext = invocationContext,
            )
        }
        .toChunks(request.conversationId, currentMetadata)
    } catch (t: Throwable) {
      onError(
        e = t,
        metadata = currentMetadata.value,
        errorHandler = errorHandler,
        conversationFlow = conversationFlow,
        session = session,
        project = project,
        conversationId = request.conversationId,
      )
      val message = SmlConversation.EndOfMessage(request.conversationId, SmlMetadata.NONE)
      conversationFlow.emit(message)
      session.addEntry(message)
      return
    }

  // responseCollector fills this list, and it later becomes the body of the end-of-message.
  val responseChunks = mutableListOf<SmlConversation.ResponseChunk>()
  // Nothing runs until collect below. onCompletion runs on both normal and failing completion.
  // Because catch is placed last, it handles exceptions from every operator above it.
  val responseFlow =
    chunks
      .buffer()
      .onEach { chunk ->
        timeToFirstToken =
          onEachChunkHandler(
            chunk = chunk,
            startTime = startTime,
            timeToFirstToken = timeToFirstToken,
            responseMode = responseMode,
            project = project,
          )
      }
      .onCompletion { cause ->
        onCompletionHandler(
          cause = cause,
          integrateCodeBlockMetadata = integrateCodeBlockMetadata,
          agentChangesDrawerState = agentChangesDrawerState,
          currentMetadata = currentMetadata,
          startTime = startTime,
          timeToFirstToken = timeToFirstToken,
          responseMode = responseMode,
          conversationFlow = conversationFlow,
          session = session,
          request = request,
        )
      }
      .docstringToCodeBlock()
      .catch(
        onFlowErrorHandler(
          currentMetadata = currentMetadata,
          errorHandler = errorHandler,
          conversationFlow = conversationFlow,
          session = session,
          project = project,
          request = request,
        )
      )
  // This suspends until the whole response stream finishes or its error has been handled by catch.
  responseFlow.collect(
    responseCollector(
      responseChunks = responseChunks,
      conversationFlow = conversationFlow,
      session = session,
    )
  )

  // Citations and file usage are emitted only after the stream ends, and only when non-empty,
  // citations first. Both carry the last metadata value.
  buildList {
    if (citations.isNotEmpty()) {
      this +=
        SmlConversation.CitationsChunk(
          request.conversationId,
          citations.toList(),
          currentMetadata.value,
        )
    }
    if (fileUsage.includedFiles.isNotEmpty()) {
      this += SmlConversation.FileUsageChunk(request.conversationId, fileUsage, currentMetadata.value)
    }
  }
    .forEach { chunk ->
      conversationFlow.emit(chunk)
      session.addEntry(chunk)
    }

  val endMessage =
    createEndOfMessage(
      id = request.conversationId,
      messageChunks = responseChunks,
      actions = actions,
      codeBlockMetadata = integrateCodeBlockMetadata.toList(),
    )

  // The end message always comes last in this path, after any citation and file-usage chunks.
  conversationFlow.emit(endMessage)
  session.addEntry(endMessage)
}
