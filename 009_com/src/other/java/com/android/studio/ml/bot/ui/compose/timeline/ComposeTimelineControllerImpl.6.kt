/*
 * Routes user queries and agent runs from the timeline UI to the bot model. Each entry point reads
 * the shared `_timelineState` snapshot and refuses to send unless it is `Content`. It names a
 * still-empty session after the text, then takes the model provider from the current navigation
 * destination. It then launches the model call in `scope` and hands the resulting job to
 * `updateQueryStateOnSubmittedQuery`. The current session, the timeline state and the per-session
 * agent registry are all passed in from outside, so callers and this controller observe the same
 * flows.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * All mutable state comes in through the constructor. `agentSessionRegistry` is keyed by session
 * id, and `_timelineState` and `currentSession` are the same flow instances the caller holds.
 */
@VisibleForTesting
open class ComposeTimelineControllerImpl(
  private val project: Project,
  private val botModel : BotModel,
  private val navigationDestinationFlow: StateFlow<NavDestination>,
  private val verifiedResponseHandler: VerifiedResponseHandler,
  private val conversationFlow : MutableSharedFlow<SmlConversation>,
  private val logger: Logger,
  private val queryLimitForLogging: Int,
  private val scope: CoroutineScope,
  private val _timelineState: MutableStateFlow<TimelineState>,
  private val currentSession: MutableStateFlow<Session>,
  private val agentSessionRegistry: MutableMap<String, PinnedAgent>
): ComposeTimelineController, Disposable {

  /**
   * `displayText` is what gets titled, logged and saved to history, while `prompt` is what
   * actually reaches the model, so the two can differ.
   */
  override fun submitExternalQuery(
    prompt: Prompt,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  ) {

    val state = _timelineState.value
    // Any non-`Content` state counts as an error, and the query is dropped without queuing.
    if (state !is TimelineState.Content) {
      logger.error(
        "Can't send query while the state is ${state.javaClass.simpleName}\n" +
        "Query: ${displayText.take(queryLimitForLogging)}\n"
      )
      return
    }
    // A query that arrives while a response is still streaming is dropped with only a warning, so
    // the caller must retry later.
    if (state.isBusyReceiving) {
      logger.warn(
        "Can't send query while state.isBusyReceiving=true\n" +
        "Query: ${displayText.take(queryLimitForLogging)}\n"
      )
      return
    }

    val session = currentSession.value

    // The session only gets a title from its first query, while it has no entries, and later
    // queries leave the title unchanged.
    if (session.entries.value.isEmpty()) {
      session.sessionInfo.title = extractTitle(displayText)
    }

    // Any destination other than `NavDestination.Timeline` yields a null provider and aborts the
    // send below.
    val modelProvider = navigationDestinationFlow.value.let {
      (it as? NavDestination.Timeline)?.activeModelProvider
    }
    if (modelProvider == null) {
      logger.error("Cannot submit external query without a model provider")
      return
    }

    // Each message's full text is joined with newlines, so messages "a" and "b" give "a\nb". If
    // `displayText` is exactly "a\nb", the raw-query section is left out of the debug log.
    val fullQueryText = prompt.messages.joinToString("\n"){it.fullQueryText()}
    logger.debug(
      buildString {
        appendLine("Received send external query request:")
        append(displayText.take(queryLimitForLogging))
        if (fullQueryText != displayText) {
          appendLine()
          appendLine("Raw query:")
          append(fullQueryText)
        }
      }
    )

    // History is written here, before the model is called, only when multi-session chat is off.
    if (!getStudioBotFlags().isMultiSessionChatEnabled) {
      // Add user query to history
      getAppSettings().saveQueryInHistory(displayText, emptyList<Attachment>())
    }

    updatePlanStateOnSubmittedQuery()
    // The coroutine is launched first, and its `Job` is what `updateQueryStateOnSubmittedQuery`
    // receives.
    updateQueryStateOnSubmittedQuery(
      scope.launch {
        botModel.converseAndPersistPrompt(
          prompt = prompt,
          project = project,
          modelProvider = modelProvider,
          verifiedResponseHandler = verifiedResponseHandler,
          displayText = displayText,
          generationConfig = config,
          verifiedResponseMarkdown = isMarkdown,
          conversationFlow = conversationFlow,
          session = session,
          // TODO: Evaluate how to incorporate ResponseMode.Agent here
          responseMode = ResponseMode.Chat,
          agent = agentSessionRegistry[session.sessionInfo.id]?.agent ?: LlmAgent(
            tools = ToolsProvider.getTools(project)
          ),
        )
        // This runs only after `converseAndPersistPrompt` returns normally. If that call throws,
        // the query history is not updated.
        updateQueryHistory()
      }
    )
  }

  /**
   * It has the same guards as `submitExternalQuery`, except that the plain `query` string serves
   * as user query, display text and history entry, and the context drawer state goes along with
   * it.
   */
  override fun sendConfiguredChatQuery(query: String, config: GenerationConfig?) {
    val state = _timelineState.value
    if (state !is TimelineState.Content) {
      logger.error(
        "Can't send external user query while the state is ${state.javaClass.simpleName}\n" +
        "Query: ${query.take(queryLimitForLogging)}\n"
      )
      return
    }
    if (state.isBusyReceiving) {
      logger.warn(
        "Can't send external user query while state.isBusyReceiving=true\n" +
        "Query: ${query.take(queryLimitForLogging)}\n"
      )
      return
    }

    val session = currentSession.value

    if (session.entries.value.isEmpty()) {
      session.sessionInfo.title = extractTitle(query)
    }

    val modelProvider = navigationDestinationFlow.value.let {
      (it as? NavDestination.Timeline)?.activeModelProvider
    }
    if (modelProvider == null) {
      logger.error("Cannot submit external query without a model provider")
      return
    }
    logger.debug(
      buildString {
        appendLine("Received send external user query request:")
        append(query.take(queryLimitForLogging))
      }
    )

    if (!getStudioBotFlags().isMultiSessionChatEnabled) {
      // Add user query to history
      getAppSettings().saveQueryInHistory(query, emptyList<Attachment>())
    }

    updatePlanStateOnSubmittedQuery()
    updateQueryStateOnSubmittedQuery(
      scope.launch {
        // The raw query string and the context drawer state are sent, instead of a prebuilt
        // `Prompt`.
        botModel.converseAndPersist(
          userQuery = query,
          project = project,
          contextDrawerState = getContextDrawerController().state,
          modelProvider = modelProvider,
          verifiedResponseHandler = verifiedResponseHandler,
          displayText = query,
          generationConfig = config,
          conversationFlow = conversationFlow,
          session = session,
          // TODO: Evaluate how to incorporate ResponseMode.Agent here
          responseMode = ResponseMode.Chat,
          agent = agentSessionRegistry[session.sessionInfo.id]?.agent ?: LlmAgent(
            tools = ToolsProvider.getTools(project)
          )
        )
        updateQueryHistory()
      }
    )
  }

  private fun runAgent(
    agent: Agent,
    displayText: String,
    attachments: List<Blob>,
    initialPrompt: Prompt
  ) {
    if (responseMode == ResponseMode.Chat) return

    // Unlike the two query methods, this reads the state only to require `Content` before starting
    // the agent.
    val state = _timelineState.value
    if (state !is TimelineState.Content) {
      logger.error(
        "Can't run agent while the state is ${state.javaClass.simpleName}\n" +
            "Agent: ${agent.javaClass.simpleName}\n"
      )
      return
    }

    val session = currentSession.value
    if (session.entries.value.isEmpty()) {
      session.sessionInfo.title = extractTitle(displayText)
    }

    val modelProvider =
      navigationDestinationFlow.value.let { (it as? NavDestination.Timeline)?.activeModelProvider }
    if (modelProvider == null) {
      logger.error("Cannot run agent without a model provider")
      return
    }

    // Only load the attachments if they're a supported format.
    val supportedAttachments = extractSupportedImageAttachments(attachments)

    // Only attachments with a supported image MIME type reach `botModel.runAgent`, and no
    // query-history update follows the run.
    updatePlanStateOnSubmittedQuery()
    updateQueryStateOnSubmittedQuery(
      scope.launch {
        botModel.runAgent(
          agent = agent,
          project = project,
          modelProvider = modelProvider,
          query = displayText,
          imageAttachments = supportedAttachments,
          conversationFlow = conversationFlow,
          session = session,
          initialPrompt = initialPrompt,
        )
      }
    )
  }

  /**
   * Filter the attachment by known supported image media types and convert it into a displayable
   * [Attachment.InMemoryImage]
   */
  private fun extractSupportedImageAttachments(
    attachments: List<Blob>
  ): List<Attachment.InMemoryImage> {
    // Non-image blobs are dropped silently, so an empty or fully unsupported list yields an empty
    // result.
    return attachments
      .filter { ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(it.mimeType) }
      .map {
      val byteArray = it.data
      // The id is the byte array's `hashCode`, which is identity-based on the JVM, so two blobs
      // with equal bytes still get different ids. The image is decoded eagerly on the calling
      // thread, and the painter flow starts already `Loaded`.
      Attachment.InMemoryImage(
        id = byteArray.hashCode().toString(),
        blob = null,
        mimeType = it.mimeType,
        loadedImageFlow =
          MutableStateFlow(
            LoadablePainter.Loaded(
              painter = BitmapPainter(image = byteArray.decodeToImageBitmap()),
              data = byteArray,
            )
          ),
        extension = null,
      )
    }
  }

  /**
   * The stored session is swapped for the latest one, or a new one, belonging to the user derived
   * from `authState`, and collectors of `currentSession` see the new value.
   */
  private fun updateCurrentSessionWithAuth(authState: Authenticator.AuthState) {
    currentSession.value = getLatestOrCreateSession(authState.toSessionUser())
  }
}
