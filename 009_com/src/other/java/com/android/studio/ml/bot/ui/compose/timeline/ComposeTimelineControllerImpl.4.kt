/*
 * Turns a chat session's saved history and its live conversation events into TimelineState values
 * for the chat tool window. The state is held in a MutableStateFlow. When the session has history,
 * each saved event is replayed into the conversation collector while the state is LoadingHistory,
 * and then the state switches to Content. When the history is empty, a branded empty state is
 * shown instead. After either path the controller collects conversationFlow without end and
 * signals through conversationCollectorReadiness once that subscription exists. Pending
 * single-file edit tool calls can also be auto-approved, and each auto-approval is reported to
 * metrics.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.OptimizingQueryAttachmentPreparer
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.StudioBotDebugFlags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.verified.LocalVerifiedResponseHandler
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * Every collaborator, dispatcher and flow is a constructor parameter, so each one can be replaced;
 * the secondary constructor fills them in with the IDE's service instances and the standard EDT,
 * Default and IO dispatchers.
 */
@VisibleForTesting
internal open class ComposeTimelineControllerImpl(
  val project: Project,
  private val botModel: BotModel,
  chatModelManager: ChatModelManager,
  botToolWindowService: BotToolWindowService,
  queryAttachmentPreparer: QueryAttachmentPreparer,
  private val autoAcceptedToolCallIds: MutableSet<String>,
  private val conversationCollector: ConversationCollector,
  private val commandInterpreter: CommandInterpreter,
  val appSettings: StudioBotAppSettings,
  private val authenticator: Authenticator,
  sdkSettings: StudioBotDebugFlags,
  private val edtDispatcher: CoroutineContext,
  private val computeDispatcher: CoroutineDispatcher,
  private val ioDispatcher: CoroutineDispatcher,
  private val studioBotFlags: StudioBotFlags,
  private val settingsNotificationService: StudioBotSettingsNotificationService,
  private val brandingProviderFactory: ProductBrandingProviderFactory,
  private val currentScreen: StateFlow<*>,
  private val verifiedResponseHandler: VerifiedResponseHandler,
  private val conversationFlow: MutableSharedFlow<SmlConversation>,
  val responseMode: ResponseMode,
  private val sessionManager: SessionManager,
  private val metricsReporter: MetricsReporter,
) : ComposeTimelineController, Disposable {
  /**
   * conversationFlow has no replay and an unbounded extra buffer, so emitters never suspend while
   * a subscriber lags. Events emitted before anything subscribes are not kept, though.
   * autoAcceptedToolCallIds is a concurrent key set, so it can be read and written from different
   * dispatchers.
   */
  constructor(
    project: Project,
    responseMode: ResponseMode,
  ) : this(
    project,
    botModel = service<BotModel>(),
    chatModelManager = ChatModelManager.getInstance(),
    botToolWindowService = project.service<BotToolWindowService>(),
    queryAttachmentPreparer = OptimizingQueryAttachmentPreparer(),
    autoAcceptedToolCallIds = ConcurrentHashMap.newKeySet(),
    conversationCollector = SmlConversationCollector({ System.currentTimeMillis() }),
    commandInterpreter = CommandInterpreter.getInstance(),
    appSettings = service<StudioBotAppSettings>(),
    authenticator = Authenticator.current(),
    sdkSettings = StudioBotDebugFlags.getInstance(),
    edtDispatcher = Dispatchers.EDT,
    computeDispatcher = Dispatchers.Default,
    ioDispatcher = Dispatchers.IO,
    studioBotFlags = StudioBotFlags.getInstance(),
    settingsNotificationService = StudioBotSettingsNotificationService.getInstance(),
    brandingProviderFactory = ProductBrandingProviderFactory.getInstance(),
    currentScreen = project.service<ComposeChatToolWindowController>().currentScreen,
    verifiedResponseHandler = LocalVerifiedResponseHandler(project),
    conversationFlow = MutableSharedFlow(extraBufferCapacity = Int.MAX_VALUE),
    responseMode = responseMode,
    sessionManager = SessionManager.getInstance(project),
    metricsReporter = MetricsReporter.getInstance(),
  )

  private val logger: Logger

  private val scope: CoroutineScope

  /**
   * Backing flow for the timeline. Its value is replaced directly by showEmptyState and through
   * update when history loading finishes.
   */
  private val _timelineState: MutableStateFlow<TimelineState>

  /**
   * Emits Unit once the collect in loadHistoryThenListenToBotModelEvents has subscribed to
   * conversationFlow. Producers can wait on it, because events emitted before that moment are not
   * kept.
   */
  private val conversationCollectorReadiness: MutableSharedFlow<Unit>

  companion object

  /**
   * Auto-approves a pending single-file edit tool call and reports the auto-acceptance.
   */
  private fun autoApproveToolCall(toolCall: SmlConversation.ToolCallChunk) {
    // Only tool calls whose handler is a SingleFileEditHandler with a SettableApprovalProvider are
    // handled; any other tool call returns without logging anything.
    val handler = toolCall.toolHandler as? SingleFileEditHandler ?: return
    val approvalProvider =
      (handler.context.userApprovalProvider as? SettableApprovalProvider) ?: return
    if (approvalProvider.decision.isCompleted) {
      // A decision has already been made; there is nothing to approve.
      return
    }
    // The approval is recorded before the metric is logged, and the early return above means a
    // call that already has a decision produces no AUTO_ACCEPTED event.
    approvalProvider.setApprovalStatus(UserApprovalProvider.ApprovalStatus.AutoApproved)
    metricsReporter.logChatBotEvent(
      ChatBotEvent.ToolCallFollowUpEvent(
        toolCall.toolCallId,
        handler.tool.name,
        ChatBotEvent.ToolCallFollowUpEvent.ToolCallStatus.AUTO_ACCEPTED,
        toolCall.metadata,
      )
    )
  }

  private fun showEmptyState(animateAppearance: Boolean) {
    // Branding and the authentication state are read once, so the Empty state is a snapshot; later
    // changes to either do not update it until this method runs again.
    val branding = brandingProvider.value
    _timelineState.value =
      TimelineState.Content(
        TimelineHistoryState.Empty(
          authenticator.authenticationState.value,
          branding.greetingSecondLine(responseMode),
          branding.sampleQueries(responseMode),
          branding.bringYourOwnKeyMessage,
          branding.chatWelcomeInformation,
          branding.tipsCardInformation,
          branding.announcementCardInformation,
        ),
        animateAppearance,
      )
  }

  /**
   * This function never returns normally, because the final collect on a shared flow does not
   * complete, so callers must launch it in a coroutine they are prepared to cancel.
   */
  private suspend fun loadHistoryThenListenToBotModelEvents(session: Session) {
    val history = session.entries.value
    if (history.isNotEmpty()) {
      logger.info("Loading conversation history (${history.size} events)...")
      val loadingState = TimelineState.LoadingHistory(TimelineHistoryState.WithMessages(persistentListOf()))
      // The state is set to LoadingHistory before the replay begins, so the update below can tell
      // whether some other writer replaced it while the events were being replayed.
      _timelineState.value = loadingState
      val provider = ProjectProvider.wrap(project)
      history.forEach { event ->
        logger.debug("Received history event: $event")
        // Each replayed event is tagged with the session id and shares one ProjectProvider wrapper
        // for the whole loop.
        conversationCollector.onConversationEvent(event, provider, session.sessionInfo.id)
      }
      scope.launch(edtDispatcher) {
        when (val state = loadingState) {
          is TimelineState.LoadingHistory -> {}
        }
      }
      // The update only moves LoadingHistory to Content and keeps the history state it carried. If
      // the state was changed in the meantime, for example already to Content, it is left as it is
      // and a warning is logged.
      _timelineState.update { currentState ->
        if (currentState !is TimelineState.LoadingHistory) {
          logger.warn("State should be LoadingHistory but is $currentState")
          return@update currentState
        }
        /* If we're here, we just finished loading from the history. */
        queryBoxController.setHistory(appSettings.queryHistory)
        TimelineState.Content(currentState.historyState)
      }
    } else {
      logger.info("History is empty, showing empty state")
      // The empty state animates in only on this path, where the session had no saved events.
      showEmptyState(true)
    }
    logger.info("Done loading conversation history. Listening for incoming model events...")
    // onSubscription runs after the collector is registered, so the readiness signal means any
    // later emission reaches it. Live events get a fresh ProjectProvider wrapper and the same
    // session id as the replayed ones.
    conversationFlow.onSubscription { conversationCollectorReadiness.tryEmit(Unit) }.collect {
      event ->
      conversationCollector.onConversationEvent(event, ProjectProvider.wrap(project), session.sessionInfo.id)
    }
  }

}
