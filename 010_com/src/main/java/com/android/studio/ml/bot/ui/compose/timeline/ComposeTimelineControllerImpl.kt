/*
 * Runs the chat or agent timeline shown in a Compose tool window. It holds a TimelineState that
 * goes from Initializing through LoadingHistory to Content, and it builds that state from the
 * messages the conversation collector emits. Queries come from the query box, from tool-window
 * requests and from agent requests. Each query is launched as a job on the controller's scope and
 * passes the shared conversationFlow and the current session to the bot model; the job also drives
 * the cancellable query-state indicator. Whenever currentSession changes, that session's stored
 * entries are replayed into the collector before live conversation events are forwarded. Auth
 * changes pick the session for the signed-in user or guest, and dispose cancels the controller's
 * jobs and scope.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState.Companion.hasProfileInfo
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ContextReference
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.QueryReference
import com.android.studio.ml.RemoteContextReference
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.TerminalReference
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.OptimizingQueryAttachmentPreparer
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StageQueryRequest
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.ChatSessionAction
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.commands.Environment
import com.intellij.openapi.application.ApplicationManager
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.StudioBotComposeFlags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.bot.verified.LocalVerifiedResponseHandler
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.android.studio.ml.util.Blob
import com.android.studio.ml.util.getIconInfoOrNull
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.mimetype.isText
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.analyze.AnalyzeCurrentFileTool
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.agents.tools.search.FindUsagesTool
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.search.ListDeclarationsInDirectoryTool
import com.google.aiplugin.agents.tools.search.ListFilesTool
import com.google.aiplugin.agents.tools.search.ResolveSymbolTool
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import com.google.aiplugin.agents.tools.write.WriteFileTool
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.platform.util.coroutines.flow.mapStateIn
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.compose.resources.decodeToImageBitmap
import kotlin.math.max

/**
 * Implementation for [ComposeTimelineController].
 */
@VisibleForTesting
open class ComposeTimelineControllerImpl
/**
 * Receives every collaborator, dispatcher and shared flow as a parameter; the secondary
 * constructor below fills them from the platform services. When actionsRegistryScope is null, the
 * chunk-action refresh job runs in this controller's own scope.
 */
internal constructor(
  override val project: Project,
  private val botModel: BotModel,
  private val toolWindowService: BotToolWindowService,
  private val queryAttachmentPreparer: QueryAttachmentPreparer,
  private val actionRegistry: MutableSet<ChunkAction>,
  private val conversationCollector: ConversationCollector,
  private val commandInterpreter: CommandInterpreter,
  private val appSettings: StudioBotAppSettings,
  private val authenticator: Authenticator,
  private val composeFlags: StudioBotComposeFlags,
  private val edtDispatcher: CoroutineContext,
  private val defaultDispatcher: CoroutineDispatcher,
  private val ioDispatcher: CoroutineDispatcher,
  override val studioBotFlags: StudioBotFlags,
  private val settingsNotificationService: StudioBotSettingsNotificationService,
  private val brandingProviderFactory: ProductBrandingProviderFactory,
  private val modelProviderFlow: StateFlow<ModelProvider?>,
  private val verifiedResponseHandler: VerifiedResponseHandler,
  private val conversationFlow: MutableSharedFlow<SmlConversation>,
  override val responseMode: ResponseMode,
  private val sessionManager: SessionManager,
  private val getUpdateChunkActionRunnable:
    (Project, ChunkAction) -> () -> Unit =
    { project, action ->
      {
        // The default refresher calls update on the action with an event whose data context
        // answers only the PROJECT key, returning null for every other key. It runs for every
        // registered action on each conversation event, from refreshActionsJob.
        action.update(
          com.intellij.openapi.actionSystem.AnActionEvent.createFromDataContext(
            "StudioBot", action.templatePresentation,
            com.intellij.openapi.actionSystem.DataContext { if (it == com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT.name) project else null },
          )
        )
      }
    },
  actionsRegistryScope: CoroutineScope? = null,
) : ComposeTimelineController, Disposable {
  // The SupervisorJob keeps a failing child, such as one query job throwing, from cancelling the
  // other collectors. dispose cancels the whole scope.
  internal val scope =
    CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))
  // Shared by all the diagnostics below: state-transition info, warnings for refused actions, and
  // errors for queries sent in the wrong state.
  internal val logger =
    Logger.getInstance(ComposeTimelineControllerImpl::class.java)
  // Logged query text is cut with take(250). A 1,000-character query therefore logs only its first
  // 250 characters, and shorter text is logged unchanged.
  private val queryLimitForLogging = 250

  // Being lazy, the controller is built on first use, at the latest at the Disposer.register in
  // the last init block. By then currentSessionInfo, which is declared further down, has already
  // been initialized.
  override val contextDrawerController by lazy { ContextDrawerController(project, scope, currentSessionInfo) }
  // Null when the flag is off, so every use below goes through a safe call.
  override val agentChangesDrawerState =
    if (studioBotFlags.isAgentChangesDrawerEnabled) AgentChangesDrawerState(project) else null

  // Collects the current model provider's issue flow into _modelIssueState. It is cancelled and
  // replaced each time modelProviderFlow emits.
  private var issuesJob: Job? = null

  // Starts as Initializing. loadHistory moves it to LoadingHistory or to an Empty Content, and
  // onNewMessage moves Initializing or Empty to WithMessages on the first message.
  private val _timelineState =
    MutableStateFlow<TimelineState>(TimelineState.Initializing)
  override val timelineState = _timelineState.asStateFlow()

  // The cast means whatever is passed as edtDispatcher must be a CoroutineDispatcher, or
  // construction fails with ClassCastException.
  override val queryBoxController =
    QueryBoxController.create(
      project,
      scope,
      edtDispatcher as CoroutineDispatcher,
      defaultDispatcher,
    )

  // True only when no response is streaming and the state is Content holding messages. An Empty
  // timeline, LoadingHistory or Initializing all give false, and clearHistory returns early on
  // false.
  override val canClearHistory: Boolean
    get() {
      if (conversationCollector.isBusyReceiving.value) return false

      return when (val state = _timelineState.value) {
        is TimelineState.Content -> state.historyState is TimelineHistoryState.WithMessages
        // We don't allow clearing if the history hasn't loaded yet.
        else -> false
      }
    }

  // Written only by the issuesJob collector. A null provider cancels the job but leaves the last
  // issue in place.
  internal val _modelIssueState = MutableStateFlow<ModelIssue>(ModelIssue.None)
  override val modelIssueState = _modelIssueState.asStateFlow()

  // Seeded from the policy current at construction; the deprecationPolicyFlow collector in a later
  // init block rebuilds it on each new policy.
  internal val _deprecationBannerState =
    MutableStateFlow<DeprecationBannerState>(
      DeprecationBannerState.fromDeprecationPolicy(
        GeminiApiStatusProvider.getInstance().getCurrentDeprecationPolicy()
      )
    )
  override val deprecationBannerState = _deprecationBannerState.asStateFlow()

  // Only a Dismissible banner is affected. Its dismissed holder is set to true while update
  // returns the same instance, so the flow does not emit again and observers see the change
  // through that holder.
  override fun dismissDeprecated() {
    _deprecationBannerState.update {
      (it as? DeprecationBannerState.Shown.Dismissible)?.dismissed?.value = true
      it
    }
  }

  // Holds the job of the query now running. It is set on submit and cleared on completion or
  // cancel, and getAndSet in cancelQueryJob lets only one caller take and cancel a given job.
  private var queryJob = AtomicReference<Job?>(null)

  // We want the indicator to not flash if we receive multiple tool calls in quick
  // succession.
  private val minToolCallStatusDurationMillis = 2000
  // Null until the first tool call chunk; afterwards it is the wall-clock time of the most recent
  // tool call, used to hold its status for minToolCallStatusDurationMillis.
  private var timeOfLastToolCallMs: Long? = null

  // Idle when nothing runs, Running with a message and a cancel callback after a submit, and
  // Stopping after the user cancels, until the job completes and it returns to Idle.
  private val _cancellableQueryState =
    MutableStateFlow<CancellableQueryState>(CancellableQueryState.Idle)
  override val cancellableQueryState = _cancellableQueryState.asStateFlow()

  // Auto scroll starts enabled only in Agent mode with the auto-scroll button flag on;
  // setIsAutoScrollEnabled changes it afterwards.
  private val _isAutoScrollEnabled: MutableStateFlow<Boolean> =
    MutableStateFlow(
      responseMode == ResponseMode.Agent &&
        StudioBotFlags.getInstance().isAutoScrollButtonEnabled
    )
  override val isAutoScrollEnabled = _isAutoScrollEnabled.asStateFlow()

  // Starts with the guest's most recently updated session, or a new one, and throws if none can be
  // created. The auth collector then replaces it with the session for the actual user.
  internal val currentSession =
    MutableStateFlow(getLatestOrCreateSession(SessionManager.User.Guest))
  // Eagerly shared so that value always reflects the current session. It is seeded with the
  // initial session's info so it is never empty before the first emission.
  override val currentSessionInfo =
    currentSession
      .asStateFlow()
      .map { it.sessionInfo }
      .stateIn(scope, SharingStarted.Eagerly, currentSession.value.sessionInfo)

  // Wires the collector's outputs into the timeline state; these collectors run for the
  // controller's lifetime.
  init {
    // Each message the collector produces, from replayed history or live events, is merged into
    // the timeline by onNewMessage.
    conversationCollector.newMessagesFlow
      .onEach(::onNewMessage)
      .flowOn(defaultDispatcher)
      .launchIn(scope)
    // Mirrors the collector's busy flag into Content.isBusyReceiving, which the send paths check
    // before accepting a query.
    conversationCollector.isBusyReceiving
      .onEach(::onCollectorBusyChange)
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // External chat queries are accepted only by a Chat-mode timeline; an Agent timeline ignores
    // these flows.
    if (responseMode == ResponseMode.Chat) {
      // A request equal to the previous one in prompt, display text and config is skipped. The
      // same request emitted twice in a row is therefore sent once, and isMarkdown is not part of
      // the key.
      toolWindowService.sendQueryRequests
        .filterNotNull()
        .distinctUntilChangedBy { Triple(it.prompt, it.displayText, it.config) }
        .onEach { submitExternalQuery(it.prompt, it.displayText, it.config, it.isMarkdown) }
        .flowOn(defaultDispatcher)
        .launchIn(scope)

      // As above, a repeated query with the same config is dropped; a different config for the
      // same query text is sent again.
      toolWindowService.sendUserQueryRequest
        .filterNotNull()
        .distinctUntilChangedBy { Pair(it.query, it.config) }
        .onEach { sendConfiguredChatQuery(it.query, it.config) }
        .flowOn(defaultDispatcher)
        .launchIn(scope)
    }

    // Only an Agent-mode timeline listens for agent requests. runAgent also returns at once in
    // Chat mode.
    if (responseMode == ResponseMode.Agent) {
      scope.launch(defaultDispatcher) {
        // Agent requests are not de-duplicated; every non-null emission starts a run.
        toolWindowService.agentRequests.filterNotNull().collect { request ->
          runAgent(request.agent, request.displayText, request.attachments, request.initialPrompt)
        }
      }
    }
  }

  // Follows the user's model choice: a third-party model gets the third-party branding, and any
  // other choice, including null, gets the first-party branding.
  override val brandingProvider: StateFlow<ProductBrandingProvider> =
    ChatModelPicker.getInstance().userSelectedModel.mapStateIn(scope) {
      if (it?.isThirdPartyModel == true) brandingProviderFactory.forThirdParty() else brandingProviderFactory.forFirstParty()
    }

  // collectLatest cancels the previous session's history load and event forwarding when
  // currentSession changes. Only one session's events are fed to the collector at a time, each
  // tagged with that session's id.
  private val conversationCollectionJob =
    scope.launch(defaultDispatcher) {
      currentSession.collectLatest { session -> loadHistoryThenListenToBotModelEvents(session) }
    }

  // Staged queries only fill the query box, so they are handled on the EDT, where the box state is
  // edited.
  init {
    toolWindowService.stageQueryRequests
      .onEach(::onStageQueryRequest)
      .flowOn(edtDispatcher)
      .launchIn(scope)
  }

  @VisibleForTesting
  val refreshActionsJob: Job? =
    (actionsRegistryScope ?: scope).launch {
      // Every conversation event re-runs update on all registered chunk actions on the EDT,
      // letting their presentation follow the conversation.
      conversationFlow.collect {
        withContext(edtDispatcher) {
          actionRegistry.forEach { action -> getUpdateChunkActionRunnable(project, action)() }
        }
      }
    }

  init {
    // For each auth state, the timeline's empty-state data is updated first and then the session
    // is switched. Switching the session then restarts history loading through
    // conversationCollectionJob.
    authenticator.authenticationState
      .onEach(::updateCurrentStateWithAuth)
      .onEach(::updateCurrentSessionWithAuth)
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    settingsNotificationService
      .notificationsFlow(this)
      .onEach {
        // When the new endpoint is not the default, the stored query history is dropped and the
        // query box's history list is refreshed to match.
        if (!it.newEndpointIsDefault) {
          appSettings.clearQueryHistory()
          updateQueryHistory()
        }
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)
    // Each provider change cancels the previous issue collector before starting one for the new
    // provider, so issues from a replaced provider stop arriving.
    modelProviderFlow
      .onEach { provider ->
        issuesJob?.cancel()
        issuesJob =
          provider?.let { modelProvider ->
            scope.launch { modelProvider.modelIssueFlow.collect { issue -> _modelIssueState.value = issue } }
          }
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)
  }

  // mapLatest cancels the handler of the previous chunk if it is still suspended, for example in
  // the tool-call delay. Only the newest chunk's status update then completes.
  @OptIn(ExperimentalCoroutinesApi::class)
  private var queryStateJob: Job? =
    conversationFlow
      .filterIsInstance<SmlConversation.ResponseChunk>()
      .mapLatest { chunk -> updateQueryStateOnNewResponseChunk(chunk) }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

  init {
    // A dismissible banner the user has not dismissed yet is kept as is. Any other state,
    // including a dismissed one, is rebuilt from the new policy.
    GeminiApiStatusProvider.getInstance()
      .deprecationPolicyFlow
      .onEach { policy ->
        _deprecationBannerState.update { state ->
          if (state is DeprecationBannerState.Shown.Dismissible && !state.dismissed.value) {
            state
          } else {
            DeprecationBannerState.fromDeprecationPolicy(policy)
          }
        }
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)
    // Ties the drawer's disposal to this controller; dispose also disposes it directly.
    Disposer.register(this, contextDrawerController)
  }

  /**
   * Constructs the Compose timeline controller instance.
   */
  constructor(
    project: Project,
    responseMode: ResponseMode,
  ) : this(
    project,
    service<BotModel>(),
    project.service<BotToolWindowService>(),
    OptimizingQueryAttachmentPreparer(),
    ConcurrentHashMap.newKeySet(),
    SmlConversationCollector({ userAvatarPlaceholder }),
    CommandInterpreter.getInstance(),
    service<StudioBotAppSettings>(),
    Authenticator.current(),
    StudioBotComposeFlags.getInstance(),
    Dispatchers.EDT,
    Dispatchers.Default,
    Dispatchers.IO,
    StudioBotFlags.getInstance(),
    StudioBotSettingsNotificationService.getInstance(),
    ProductBrandingProviderFactory.getInstance(),
    service<ActiveModelProvider>().modelProvider,
    LocalVerifiedResponseHandler(project),
    MutableSharedFlow(extraBufferCapacity = 2),
    responseMode,
    SessionManager.getInstance(project),
  )

  // Lets callers check that dispose has cancelled the scope.
  @VisibleForTesting
  fun isScopeActive(): Boolean = scope.isActive

  // Reports whether the session-following collector is still running.
  @VisibleForTesting
  fun isCollectingConversations(): Boolean = conversationCollectionJob.isActive

  // Changes only the message of a Running state; Idle and Stopping are left alone, so late chunks
  // cannot revive a finished indicator.
  private fun updateRunningQueryStateMessage(message: String) {
    _cancellableQueryState.update {
      if (it is CancellableQueryState.Running) it.copy(message = message) else it
    }
  }

  // The empty view is built from the current auth state and the current branding's mode-specific
  // greeting, sample queries and messages.
  private fun showEmptyState(animateAppearance: Boolean) {
    val brandingProvider = brandingProvider.value
    _timelineState.value =
      TimelineState.Content(
        TimelineHistoryState.Empty(
          authenticator.authenticationState.value,
          brandingProvider.greetingSecondLine(responseMode),
          brandingProvider.sampleQueries(responseMode),
          brandingProvider.bringYourOwnKeyMessage,
          brandingProvider.chatWelcomeInformation,
        ),
        animateAppearance,
      )
  }

  // Stored entries are replayed through the collector while the state is LoadingHistory, and
  // onNewMessage appends the resulting messages to that state. Live model events are only consumed
  // after the replay.
  // Listening starts before the history and the timeline show, so a query sent as soon as the timeline shows is not lost.
  private suspend fun loadHistoryThenListenToBotModelEvents(session: Session) {
    // Each event is passed to the collector with this session's id; the collector's messages come
    // back through newMessagesFlow to onNewMessage.
    conversationFlow.onSubscription { loadHistory(session) }.collect { event ->
      conversationCollector.onConversationEvent(event, ProjectProvider.wrap(project), session.sessionInfo.id)
    }
  }

  // With three stored entries, the state becomes LoadingHistory with an empty WithMessages. The
  // three entries are replayed through the collector, and onNewMessage appends their messages. A
  // scroll to the last message is queued on the EDT, and the state becomes Content. With no
  // entries, an animated empty state is shown instead.
  private suspend fun loadHistory(session: Session) {
    val history = session.entries.value
    if (history.isNotEmpty()) {
      logger.info("Loading conversation history (${history.size} events)...")
      val loadingState =
        TimelineState.LoadingHistory(TimelineHistoryState.WithMessages(persistentListOf()))
      _timelineState.value = loadingState
      val projectProvider = ProjectProvider.wrap(project)
      // The replay runs in entry order in this coroutine, so every replayed message is appended
      // before the switch to Content below.
      history.onEach {
        logger.debug("Received history event: $it")
        conversationCollector.onConversationEvent(it, projectProvider, session.sessionInfo.id)
      }
      // The scroll may run before or after the switch to Content, so both states are accepted; any
      // other state, or Content without messages, skips it.
      scope.launch(edtDispatcher) {
        val historyState =
          when (val current = _timelineState.value) {
            is TimelineState.LoadingHistory -> current.historyState
            is TimelineState.Content -> current.historyState as? TimelineHistoryState.WithMessages
            else -> null
          } ?: return@launch
        val messages = historyState.messages
        if (messages.isNotEmpty()) {
          historyState.lazyScrollState.scrollToItem(messages.lastIndex)
        }
      }
      // Moves to Content only if nothing replaced LoadingHistory meanwhile, and loads the query
      // box history at the same moment.
      _timelineState.update { state ->
        if (state is TimelineState.LoadingHistory) {
          queryBoxController.setHistory(appSettings.queryHistory)
          TimelineState.Content(state.historyState)
        } else {
          logger.warn("State should be LoadingHistory but is $state")
          state
        }
      }
    } else {
      logger.info("History is empty, showing empty state")
      showEmptyState(true)
    }
    logger.info("Done loading conversation history. Listening for incoming model events...")
  }

  // Initializing or an Empty Content becomes Content holding just this message, keeping any busy
  // flag already set. LoadingHistory gets the message appended. Otherwise the state must already
  // be Content with messages, or the casts throw ClassCastException.
  private fun onNewMessage(message: ComposeMessage) {
    logger.debug("Received new message: ${message.id}")
    _timelineState.update { state ->
      val newState =
        if (
          state is TimelineState.Initializing ||
            (state is TimelineState.Content && state.historyState is TimelineHistoryState.Empty)
        ) {
          logger.info(
            "First message #${message.id} received, moving to showing timeline messages (was: $state)"
          )
          val messages = persistentListOf(message)
          // The query box history is loaded when the timeline first shows messages, matching what
          // loadHistory does for a replayed history.
          queryBoxController.setHistory(appSettings.queryHistory)
          TimelineState.Content(
            TimelineHistoryState.WithMessages(messages),
            isBusyReceiving = (state as? TimelineState.Content)?.isBusyReceiving ?: false,
          )
        } else if (state is TimelineState.LoadingHistory) {
          state.copy(state.historyState.copy(state.historyState.messages.add(message)))
        } else {
          state as TimelineState.Content
          val historyState = state.historyState as TimelineHistoryState.WithMessages
          state.copy(historyState.copy(historyState.messages.add(message)))
        }
      if (
        newState is TimelineState.Content &&
          newState.historyState !is TimelineHistoryState.WithMessages
      ) {
        logger.warn(
          "Unexpected history state, should be WithMessages but is " +
            newState.historyState::class.java.simpleName
        )
      }
      newState
    }
  }

  // The flag can be stored only on Content. LoadingHistory silently keeps its state, and
  // Initializing logs a warning.
  private fun onCollectorBusyChange(busy: Boolean) {
    _timelineState.update { state ->
      if (state is TimelineState.Content) {
        logger.info("Collector busy state changed to ${if (busy) "busy" else "idle"}")
        state.copy(isBusyReceiving = busy)
      } else {
        if (state !is TimelineState.LoadingHistory) {
          logger.warn(
            "Collector busy state changed, but can't be applied to state: " +
              state::class.java.simpleName
          )
        }
        state
      }
    }
  }

  // A child of this controller that is disposed and replaced on every clearHistory. Anything
  // registered under it lives only until the history is next cleared.
  final override var historyDisposable: Disposable = Disposer.newDisposable(this, "timeline history")
    private set

  override fun clearHistory() {
    if (studioBotFlags.isAgentChangesDrawerEnabled) {
      agentChangesDrawerState?.clear()
    }
    // Refused while a response streams or the timeline shows no messages.
    if (!canClearHistory) {
      logger.warn(
        "Can't clear history right now " +
          "(receiving response: ${conversationCollector.isBusyReceiving.value}, " +
          "state: ${_timelineState.value::class.java.simpleName})"
      )
      return
    }
    logger.info("Clearing history...")
    // Clears the session's stored entries, disposes what was tied to the old history, empties the
    // query box history, attachments and saved query history, and shows the empty state without
    // animation.
    currentSession.value.clear()
    Disposer.dispose(historyDisposable)
    historyDisposable = Disposer.newDisposable(this, "timeline history")
    queryBoxController.setHistory(emptyList())
    contextDrawerController.clearUserAttachments()
    appSettings.clearQueryHistory()
    showEmptyState(false)
  }

  // Each reference's visible text is replaced by "@" plus its prompt string and a space, at every
  // occurrence. With reference text "Main.kt" and prompt string "src/Main.kt", "see Main.kt"
  // becomes "see @src/Main.kt ".
  private fun String.formatReferencesForPrompt(
    references: List<QueryBoxState.InlineReference>
  ): String {
    var newString = this
    references.forEach {
      newString = newString.replace(it.text, "@${it.referencedItem.promptString} ")
    }
    return newString
  }

  // Reads the text, references and attachments before the box is cleared. A non-blank
  // queryOverride, as used by editAndResendQuery, replaces the box text and leaves the box
  // untouched.
  override fun submitUserQuery(
    state: TimelineState.Content,
    modelProvider: ModelProvider,
    queryOverride: String?,
  ) {
    val session = currentSession.value
    if (studioBotFlags.isAgentChangesDrawerEnabled) {
      agentChangesDrawerState?.clearDecidedChanges()
      agentChangesDrawerState?.cancelDiffSessions()
    }
    val references = queryBoxController.queryBoxState.inlineReferences.toList()
    val displayText =
      queryOverride ?: queryBoxController.queryBoxState.textFieldState.text.toString()
    // The model receives the reference-expanded prompt, while the trimmed display text is what
    // commands are matched against and what is shown.
    val prompt = displayText.formatReferencesForPrompt(references)
    val imageAttachments = queryBoxController.queryBoxState.imageAttachments.toList()
    val otherAttachments = queryBoxController.queryBoxState.otherAttachments.toList()
    if (queryOverride.isNullOrBlank()) {
      clearQueryBox()
    }
    // Strips only trailing spaces and newlines, so "/clear \n" is interpreted as "/clear".
    val trimmedDisplayText = displayText.trimEnd(' ', '\n')
    logger.debug("Trying to process user query as local command...")
    val job =
      scope.launch {
        // A query handled as a local command never reaches the model; its answer, if any, is shown
        // as the reply.
        val environment = Environment(project, appSettings.queryHistory, edtDispatcher, responseMode)
        // The commands (/save, /copy, /history, /clear) work on the mode's history: the current session's.
        val history = ApplicationManager.getApplication().service<HistoryManager>().getBuffer(responseMode)
        // The mode's shared buffer is refilled from the current session's entries, so a command
        // sees exactly this session's history.
        history.clear()
        session.entries.value.forEach(history::addEntry)
        when (val interpreted = commandInterpreter.execute(trimmedDisplayText, environment)) {
          InterpreterResult.NullOutput -> {
            // A command that leaves the buffer empty while the session still had entries is taken
            // as a clear, and the timeline history is cleared too.
            if (history.state.value.isEmpty() && session.entries.value.isNotEmpty()) clearHistory()
            return@launch
          }
          is InterpreterResult.LocallyExecuted -> {
            appSettings.saveQueryInHistory(displayText, references)
            botModel.converseAndPersistWithResponse(
              interpreted.processedQuery,
              interpreted.response,
              conversationFlow = conversationFlow,
              session = session,
            )
            updateQueryHistory()
            return@launch
          }
          else -> {}
        }
        appSettings.saveQueryInHistory(displayText, references)
        // Text and non-text attachments go together as one list. The session and shared
        // conversationFlow connect the response to this timeline, and the query history is
        // refreshed once the call returns.
        botModel.converseAndPersist(
          prompt,
          project,
          contextDrawerController.state,
          modelProvider,
          verifiedResponseHandler,
          trimmedDisplayText,
          imageAttachments + otherAttachments,
          emptyList(),
          null,
          conversationFlow,
          session,
          responseMode,
          agentChangesDrawerState = agentChangesDrawerState,
        )
        updateQueryHistory()
      }
    // The job is tracked for cancellation, and the indicator shows Running until it completes.
    updateQueryStateOnSubmittedQuery(job)
  }

  // Only the text field and the image attachment list are reset.
  private fun clearQueryBox() {
    logger.debug("Clearing query box state")
    queryBoxController.resetTextField()
    queryBoxController.queryBoxState.imageAttachments.clear()
  }

  // Skipped outside Content; the history is loaded anyway when the timeline reaches Content.
  private fun updateQueryHistory() {
    if (_timelineState.value is TimelineState.Content) {
      queryBoxController.setHistory(appSettings.queryHistory)
    }
  }

  // The state is never changed here. The update only checks that the timeline is Content before
  // filling the query box and adding supported images.
  private fun onStageQueryRequest(request: StageQueryRequest) {
    _timelineState.update { state ->
      if (state !is TimelineState.Content) {
        logger.warn("Ignoring stage query request as state is ${state::class.java.simpleName}")
      } else {
        queryBoxController.setQuery(request.query)
        if (StudioBotFlags.getInstance().isAttachmentSupportEnabled) {
          val imageAttachments = extractSupportedImageAttachments(request.attachments)
          queryBoxController.queryBoxState.imageAttachments.addAll(imageAttachments)
        }
      }
      state
    }
  }

  // Refused unless the timeline is Content, nothing is streaming, and a model provider is set. The
  // first query of an empty session sets the session title.
  override fun submitExternalQuery(
    prompt: Prompt,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  ) {
    val state = _timelineState.value
    if (state !is TimelineState.Content) {
      logger.error(
        "Can't send query while the state is ${state::class.java.simpleName}\n" +
          "Query: ${displayText.take(queryLimitForLogging)}\n"
      )
      return
    }
    if (state.isBusyReceiving) {
      logger.warn(
        "Can't send query while state.isBusyReceiving=true\n" +
          "Query: ${displayText.take(queryLimitForLogging)}\n"
      )
      return
    }
    val session = currentSession.value
    if (session.entries.value.isEmpty()) {
      session.sessionInfo.title = extractTitle(displayText)
    }
    val modelProvider = modelProviderFlow.value
    if (modelProvider == null) {
      logger.error("Cannot submit external query without a model provider")
      return
    }
    // Used only for the debug log: the text chunks of every prompt message are joined with
    // newlines. Two messages with chunks "a","b" and "c" give "a\nb\nc".
    val fullQueryText =
      prompt.messages.joinToString("\n") { message ->
        message.chunks.filterIsInstance<Prompt.Message.TextChunk>().joinToString("\n") { it.text }
      }
    logger.debug(
      buildString {
        append("Received send external query request:").append('\n')
        append(displayText.take(queryLimitForLogging))
        if (fullQueryText != displayText) {
          append('\n')
          append("Raw query:").append('\n')
          append(fullQueryText)
        }
      }
    )
    // Saved without references, since external queries carry no inline references.
    appSettings.saveQueryInHistory(displayText, emptyList())
    val job =
      scope.launch {
        // Always sent in Chat mode, with the caller's config and markdown flag.
        botModel.converseAndPersistPrompt(
          prompt,
          project,
          modelProvider,
          verifiedResponseHandler,
          displayText,
          config,
          isMarkdown,
          conversationFlow,
          session,
          ResponseMode.Chat,
        )
        updateQueryHistory()
      }
    updateQueryStateOnSubmittedQuery(job)
  }

  // Same checks as submitExternalQuery. The plain query is used both as prompt and display text,
  // and is sent with the context drawer state and the optional config.
  override fun sendConfiguredChatQuery(query: String, config: GenerationConfig?) {
    val state = _timelineState.value
    if (state !is TimelineState.Content) {
      logger.error(
        "Can't send external user query while the state is ${state::class.java.simpleName}\n" +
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
    val modelProvider = modelProviderFlow.value
    if (modelProvider == null) {
      logger.error("Cannot submit external query without a model provider")
      return
    }
    logger.debug(
      buildString {
        append("Received send external user query request:").append('\n')
        append(query.take(queryLimitForLogging))
      }
    )
    appSettings.saveQueryInHistory(query, emptyList())
    val job =
      scope.launch {
        botModel.converseAndPersist(
          query,
          project,
          contextDrawerController.state,
          modelProvider,
          verifiedResponseHandler,
          query,
          config = config,
          conversationFlow = conversationFlow,
          session = session,
          responseMode = ResponseMode.Chat,
        )
        updateQueryHistory()
      }
    updateQueryStateOnSubmittedQuery(job)
  }

  // Agent runs are refused in Chat mode, outside Content, or without a model provider. Only
  // attachments with a supported image type are passed on.
  override fun runAgent(agent: Agent, displayText: String, attachments: List<Blob>, initialPrompt: Prompt?) {
    if (responseMode == ResponseMode.Chat) return
    val state = _timelineState.value
    if (state !is TimelineState.Content) {
      logger.error(
        "Can't run agent while the state is ${state::class.java.simpleName}\n" +
          "Agent: ${agent::class.java.simpleName}\n"
      )
      return
    }
    val session = currentSession.value
    val modelProvider = modelProviderFlow.value
    if (modelProvider == null) {
      logger.error("Cannot run agent without a model provider")
      return
    }
    val imageAttachments = extractSupportedImageAttachments(attachments)
    val job =
      scope.launch {
        botModel.runAgent(
          agent,
          project,
          modelProvider,
          displayText,
          imageAttachments,
          conversationFlow,
          session,
          initialPrompt,
        )
      }
    updateQueryStateOnSubmittedQuery(job)
  }

  // Unsupported types are dropped. Each image is decoded right away, and its id and path are both
  // the string of the byte array's hashCode.
  private fun extractSupportedImageAttachments(
    attachments: List<Blob>
  ): List<Attachment.InMemoryImage> {
    val imageAttachments =
      attachments
        .filter { ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(it.mimeType) }
        .map { blob ->
          val imageBytes = blob.data
          Attachment.InMemoryImage(
            imageBytes.hashCode().toString(),
            java.nio.file.Path.of(imageBytes.hashCode().toString()),
            blob.mimeType,
            mutableStateOf(
              LoadablePainter.Loaded(BitmapPainter(imageBytes.decodeToImageBitmap()), imageBytes)
            ),
          )
        }
    return imageAttachments
  }

  // A profile-carrying auth state selects that user's latest session; any other state selects the
  // guest's. Assigning currentSession makes conversationCollectionJob reload the timeline for it.
  private fun updateCurrentSessionWithAuth(authState: Authenticator.AuthState) {
    currentSession.value =
      getLatestOrCreateSession(
        if (hasProfileInfo(authState))
          SessionManager.User.Authenticated(
            (authState as Authenticator.AuthState.HasProfileInfo).profileInfo
          )
        else SessionManager.User.Guest
      )
  }

  // Only Content can hold auth data; Initializing and LoadingHistory keep their state.
  private fun updateCurrentStateWithAuth(authState: Authenticator.AuthState) {
    _timelineState.update { state ->
      when (state) {
        is TimelineState.Content ->
          state.copy(state.historyState.updateWithAuth(authState))
        TimelineState.Initializing -> state
        is TimelineState.LoadingHistory -> state
      }
    }
  }

  // The empty state shows auth-dependent content, so it is rebuilt with the new auth state; a
  // timeline with messages is unchanged.
  private fun TimelineHistoryState.updateWithAuth(
    authState: Authenticator.AuthState
  ): TimelineHistoryState =
    when (this) {
      is TimelineHistoryState.Empty -> copy(authState)
      is TimelineHistoryState.WithMessages -> this
    }

  // Files over the size limit show an error dialog and are skipped; the others are read and added
  // as image attachments one by one.
  override fun attachFile(state: TimelineState.Content) {
    val selectedFiles =
      FileChooser.chooseFiles(
        getImageFileChooserDescriptor(ImageAttachment.SupportedImageTypes.extensions, true),
        project,
        null,
      )
    selectedFiles.forEach { selectedFile ->
      if (selectedFile.length > MAX_ATTACHMENT_SIZE_MB * 1024L * 1024) {
        Messages.showErrorDialog(
          project,
          SmlBundle.message("sml.studiobot.timeline.attachmentSizeLimit.dialog.description", MAX_ATTACHMENT_SIZE_MB),
          SmlBundle.message("sml.studiobot.timeline.attachmentSizeLimit.dialog.title"),
        )
      } else {
        scope.launch {
          // The file is read on the IO dispatcher, then decoded and added on the scope's default
          // dispatcher.
          val imageBytes = withContext(ioDispatcher) { selectedFile.contentsToByteArray() }
          queryBoxController.queryBoxState.imageAttachments.add(
            Attachment.Image(
              selectedFile.toNioPath(),
              mutableStateOf(
                LoadablePainter.Loaded(BitmapPainter(imageBytes.decodeToImageBitmap()), imageBytes)
              ),
            )
          )
        }
      }
    }
  }

  // Remote and terminal references map directly. A file reference becomes a text or image
  // attachment by MIME type, a folder reference becomes a folder of text files, and anything else
  // yields null.
  private suspend fun QueryReference.toAttachmentOrNull(): Attachment? {
    if (this is RemoteContextReference) {
      return Attachment.RemoteContextAttachment(
        id,
        true,
        displayName,
        detailedName,
        icon,
        metadata = metadata,
      )
    }
    if (this is TerminalReference) {
      return Attachment.Terminal(shortName, true, shortName, promptString, icon)
    }
    if (this !is ContextReference) return null
    return when (category) {
      QueryReference.Category.FILES -> {
        // A file without a MIME type cannot be classified and yields no attachment.
        val fileMimeType = mimeType ?: return null
        when {
          fileMimeType.isText() ->
            Attachment.TextFile(
              file.toNioPath(),
              true,
              detailedName,
              moduleName = moduleName,
              icon = icon,
            )
          ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(fileMimeType) ->
            try {
              val painter =
                withContext(ioDispatcher) {
                  val imageBytes = file.contentsToByteArray()
                  LoadablePainter.Loaded(BitmapPainter(imageBytes.decodeToImageBitmap()), imageBytes)
                }
              Attachment.Image(file.toNioPath(), mutableStateOf(painter))
            } catch (e: IllegalArgumentException) {
              null
            }
          else -> null
        }
      }
      // The PSI item is cast to a directory, so a FOLDERS reference must carry a PsiDirectory.
      QueryReference.Category.FOLDERS ->
        Attachment.Folder(
          file.toNioPath(),
          true,
          detailedName,
          moduleName,
          icon,
          getTextFileAttachmentsForFolder(psiItem as PsiDirectory, module),
        )
      else -> null
    }
  }

  // Files are gathered under a read action up to the configured cap, and then only text
  // attachments are kept. Non-text files count toward the cap: with a cap of 3 and files a.png,
  // b.kt and c.kt, the result is b.kt and c.kt.
  private suspend fun getTextFileAttachmentsForFolder(
    directory: PsiDirectory,
    module: Module?,
  ): List<Attachment.TextFile> {
    val maxIncludedFiles = StudioBotFlags.getInstance().folderContextMaxIncludedFiles().toInt()
    return runReadAction {
        getAllFiles(directory, maxIncludedFiles).map {
          ContextReference(QueryReference.Category.FILES, it, module, it.getIconInfoOrNull())
        }
      }
      .mapNotNull { it.toAttachmentOrNull() }
      .filterIsInstance<Attachment.TextFile>()
  }

  // Walks depth-first, adding each directory's files before visiting its subdirectories. The cap
  // is checked only on entering a directory, so a list that overshoots is cut by take.
  private fun getAllFiles(directory: PsiDirectory, maxFiles: Int): List<PsiFile> {
    val allFiles = mutableListOf<PsiFile>()

    fun processDirectory(dir: PsiDirectory) {
      // With a cap of 5, a root with 3 files and subdirectories sub1 (4 files) and sub2 (2 files):
      // root gives 3, sub1 brings the total to 7, and entering sub2 finds 7 ≥ 5. There the
      // folder-context event is logged and sub2 is skipped, and take returns the first 5 files.
      if (allFiles.size >= maxFiles) {
        MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.FolderContextEvent(maxFiles))
        return
      }

      dir.files.forEach { file -> allFiles.add(file) }
      // Recursively add files from subdirectories.
      dir.subdirectories.forEach { subdir -> processDirectory(subdir) }
    }

    processDirectory(directory)
    return allFiles.take(maxFiles)
  }

  // Turns off animateAppearance once after the first animation. With the debug flag on, the flag
  // is kept so the animation can replay, and a callback while still loading is logged as an error.
  override fun appearanceAnimationCompleted() {
    _timelineState.update {
      when (it) {
        TimelineState.Initializing,
        is TimelineState.LoadingHistory -> {
          logger.error("The content transition was completed while still loading")
          it
        }
        is TimelineState.Content ->
          if (!it.animateAppearance || composeFlags.isDebugTimelineAnimatedAppearance) {
            logger.warn("Ignoring appearance animation completed callback (already done)")
            it
          } else {
            logger.info("Appearance animation completed")
            it.copy(animateAppearance = false)
          }
      }
    }
  }

  // The registry is the set refreshActionsJob walks on every conversation event.
  override fun registerChunkActions(actions: List<ChunkAction>) {
    actionRegistry.addAll(actions)
  }

  override fun unregisterChunkActions(actions: List<ChunkAction>) {
    actionRegistry.removeAll(actions)
  }

  override fun setIsAutoScrollEnabled(enabled: Boolean) {
    _isAutoScrollEnabled.value = enabled
  }

  override fun deleteConversation(conversationId: String) {
    // Refused when the timeline has no messages or the conversation is the one still streaming.
    val historyState = getModifiableConversationHistoryState(conversationId) ?: return

    val newMessages = historyState.messages.removeAll { it.conversationId == conversationId }
    // This first removal only checks what would remain; if nothing would, the whole history is
    // cleared instead.
    if (newMessages.isEmpty()) {
      clearHistory()
      return
    }

    // The removal is redone inside update against the latest state, so messages appended since the
    // check are kept.
    _timelineState.update { state ->
      val content = (state as? TimelineState.Content) ?: return@update state
      val history = (content.historyState as? TimelineHistoryState.WithMessages)
        ?: return@update state
      val updatedMessages = history.messages.removeAll { it.conversationId == conversationId }
      content.copy(history.copy(updatedMessages))
    }

    // The stored session copy is pruned to match the timeline.
    currentSession.value.deleteConversation(conversationId)
  }

  override fun editAndResendQuery(
    conversationId: String,
    newQueryText: String?,
    activeModelProvider: ModelProvider,
  ) {
    // Refused for a conversation still streaming. Without new text, the conversation's last user
    // question is reused.
    val historyState = getModifiableConversationHistoryState(conversationId) ?: return
    val queryToResend = newQueryText ?: getOriginalQueryText(historyState, conversationId) ?: return

    if (queryToResend.isEmpty()) return

    // The old exchange is removed before resending, so the edited query appears as a new
    // conversation at the end.
    deleteConversation(conversationId)
    val timelineState = timelineState.value as? TimelineState.Content
    if (timelineState != null) {
      // The resend passes queryToResend as the override, so the query box contents are neither
      // sent nor cleared.
      submitUserQuery(timelineState, activeModelProvider, queryToResend)
    }
  }

  override fun onSessionAction(action: ChatSessionAction) {
    val authState = authenticator.authenticationState.value
    // Sessions are looked up for the signed-in profile or the guest, in the same way
    // updateCurrentSessionWithAuth picks them.
    val user =
      if (hasProfileInfo(authState))
        SessionManager.User.Authenticated(
          (authState as Authenticator.AuthState.HasProfileInfo).profileInfo
        )
      else SessionManager.User.Guest
    when (action) {
      is ChatSessionAction.NewSession -> switchToNewSession(user)
      is ChatSessionAction.DeleteSession -> {
        // Find the latest session if deleting an active session
        logger.info("Session to delete: ${action.sessionInfo.id}")

        // Deleting the active session first moves to the most recently updated other session, or
        // to a new one. The deletion happens only if that move was allowed.
        if (currentSession.value.sessionInfo.id == action.sessionInfo.id) {
          val latestSession =
            sessionManager
              .availableSessions(user, responseMode)
              .filter { it.id != action.sessionInfo.id }
              .maxByOrNull { it.lastUpdateTimestamp }
          val switchedSession =
            if (latestSession != null) switchSession(user, latestSession)
            else switchToNewSession(user)

          if (switchedSession) {
            sessionManager.deleteSession(user, action.sessionInfo)
          }
        } else {
          sessionManager.deleteSession(user, action.sessionInfo)
        }
      }

      is ChatSessionAction.SelectSession -> switchSession(user, action.sessionInfo)
      else -> {}
    }
  }

  // Same rule as canClearHistory: a new session may start only from a timeline that has messages
  // and is not streaming.
  override val canStartNewSession: Boolean
    get() {
      if (conversationCollector.isBusyReceiving.value) return false

      return when (val state = _timelineState.value) {
        is TimelineState.Content -> state.historyState is TimelineHistoryState.WithMessages
        // We don't allow starting a new session if the history hasn't loaded yet.
        else -> false
      }
    }

  // Switching needs only Content, so an empty timeline may switch, but not while a response
  // streams or history is loading.
  override val canSwitchSession: Boolean
    get() {
      if (conversationCollector.isBusyReceiving.value) return false

      return when (_timelineState.value) {
        is TimelineState.Content -> true
        // We don't allow switching if the history hasn't loaded yet.
        else -> false
      }
    }

  @VisibleForTesting
  internal fun cancelQueryJob() {
    // getAndSet(null) hands the job to one caller only, so a second call finds null and does
    // nothing.
    queryJob.getAndSet(null)?.apply {
      val reason = UserQueryCancellationException("User cancelled query")
      // Cancelling with UserQueryCancellationException marks the stop as a user cancellation in
      // the job's completion cause.
      cancel(reason)
      _cancellableQueryState.update { oldState ->
        when (oldState) {
          CancellableQueryState.Idle -> {
            logger.warn(
              "Attempted to update queryState after cancellation, but it was Idle instead of Running."
            )
            CancellableQueryState.Idle
          }
          else -> {
            // When the flag says so, the partial answer is also removed. The state shows Stopping
            // until the job's completion handler sets Idle.
            if (studioBotFlags.deleteResponseAfterStop()) deleteLastResponse()
            CancellableQueryState.Stopping(SmlBundle.message("sml.studiobot.timeline.queryState.isStopping"))
          }
        }
      }
    }
  }

  // Acts only when the last timeline message is a bot response. Its chunks are emptied and only
  // the response part of that conversation is deleted from the session, leaving the question.
  private fun deleteLastResponse() {
    (timelineState.value as? TimelineState.Content)?.apply {
      val historyState = historyState as? TimelineHistoryState.WithMessages ?: return
      val newMessages = historyState.messages
      val lastBotResponse = newMessages.lastOrNull() as? ComposeMessage.BotResponse ?: return
      lastBotResponse.clearChunks()
      currentSession.value.deleteConversation(
        lastBotResponse.conversationId,
        ConversationBuffer.DeleteOption.RESPONSE_ONLY,
      )
    }
  }

  private fun getOriginalQueryText(
    historyState: TimelineHistoryState.WithMessages,
    conversationId: String,
  ): String? {
    // The last user question with this conversation id is taken, and its prompt text is what gets
    // resent.
    val userQuestion =
      historyState.messages.lastOrNull {
        it is ComposeMessage.UserQuestion && it.conversationId == conversationId
      }
        as? ComposeMessage.UserQuestion

    if (userQuestion == null) {
      logger.warn("Could not find user question for conversation $conversationId to regenerate.")
      return null
    }
    return userQuestion.userPromptText()
  }

  // The job is stored before Running is published, so the cancel callback can always find it.
  // invokeOnCompletion then returns the indicator to Idle and forgets the job however it ends.
  private fun updateQueryStateOnSubmittedQuery(job: Job) {
    queryJob.set(job)
    _cancellableQueryState.value =
      CancellableQueryState.Running(
        brandingProvider.value.defaultRunningQueryStateMessage(),
        ::cancelQueryJob,
      )
    job.invokeOnCompletion {
      _cancellableQueryState.value = CancellableQueryState.Idle
      queryJob.set(null)
    }
  }

  private suspend fun updateQueryStateOnNewResponseChunk(chunk: SmlConversation.ResponseChunk) {
    // Chunks arriving while Idle or Stopping leave the indicator alone.
    if (_cancellableQueryState.value is CancellableQueryState.Running) {
      when (chunk) {
        is SmlConversation.ToolCallChunk -> {
          updateQueryStateOnToolCall(chunk.tool, chunk.toolHandler)
          // Recorded after the status update, so the next tool response measures from when this
          // tool's status was shown.
          timeOfLastToolCallMs = System.currentTimeMillis()
        }
        is SmlConversation.ToolCallResponseChunk -> {
          // Kept to check, after the wait, that no other update replaced this status.
          val currentStatus = _cancellableQueryState.value as? CancellableQueryState.Running ?: return
          // If the tool call status hasn't been active for long enough, wait before changing the
          // message.
          val delayDuration =
            timeOfLastToolCallMs?.let {
              // Keeps a tool status visible for at least 2000 ms. A response 500 ms after the call
              // waits 1500 ms, and one after 2500 ms waits 0 ms thanks to max.
              max(0L, minToolCallStatusDurationMillis - (System.currentTimeMillis() - it))
            } ?: 0L
          delay(delayDuration)
          _cancellableQueryState.update { state ->
            // Only replace the status if nothing else changed it while waiting.
            if (state == currentStatus) {
              currentStatus.copy(
                message = brandingProvider.value.defaultRunningQueryStateMessage()
              )
            } else {
              state
            }
          }
        }
        is SmlConversation.ToolCallWithResponseChunk -> Unit
        is SmlConversation.EndOfMessage -> Unit
        is SmlConversation.ThoughtChunk -> updateQueryStateOnThought(chunk)
        else -> {
          updateRunningQueryStateMessage(
            brandingProvider.value.defaultRunningQueryStateMessage()
          )
        }
      }
    }
  }

  private fun updateQueryStateOnThought(chunk: SmlConversation.ThoughtChunk) {
    // A thought without a header shows the generic thinking message; one with a header shows it
    // inside the template.
    if (chunk.header == null) {
      updateRunningQueryStateMessage(
        SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.thinking.generic")
      )
    } else {
      updateRunningQueryStateMessage(
        SmlBundle.message(
          "sml.studiobot.timeline.queryState.isRunning.thinking.template",
          chunk.header,
        )
      )
    }
  }

  private suspend fun updateQueryStateOnToolStateChange(handler: ToolHandler) {
    when (handler) {
      is SingleFileEditHandler -> {
        // Follows the edit handler's state for as long as it emits. A computed diff without a
        // decision shows waiting for approval, and every other state shows writing.
        handler.state.collect {
          when {
            it is SingleFileEditHandlerState.DiffComputed && it.approvalStatus !is com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus.Decision ->
              updateRunningQueryStateMessage(
                SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.waitingForApproval")
              )
            else ->
              updateRunningQueryStateMessage(
                SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.writing")
              )
          }
        }
      }
      else -> {}
    }
  }

  private fun updateQueryStateOnToolCall(tool: Tool<*>, toolHandler: ToolHandler) {
    // A tool's own statusMessage wins. Otherwise search, read and analyze tools map to fixed
    // messages, a write tool starts watching its handler, and other tools leave the message as is.
    val toolStatus =
      tool.statusMessage
        ?: when (tool) {
          is WriteFileTool -> {
            scope.launch { updateQueryStateOnToolStateChange(toolHandler) }
            null
          }
          is ResolveSymbolTool,
          is ListDeclarationsInDirectoryTool,
          is GrepTool,
          is FindUsagesTool,
          is FindFilesTool,
          is ListFilesTool ->
            SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.searching")
          is ReadFileTool ->
            SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.reading")
          is AnalyzeCurrentFileTool ->
            SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.analyzing")
          else -> null
        }
    toolStatus?.let { updateRunningQueryStateMessage(it) }
  }

  // Picks the session with the newest lastUpdateTimestamp for this user and mode. If there is
  // none, or it cannot be loaded, a new session named after the mode is created, and failure to
  // create one throws.
  private fun getLatestOrCreateSession(user: SessionManager.User): Session {
    val latestSession =
      sessionManager.availableSessions(user, responseMode).maxByOrNull { it.lastUpdateTimestamp }
    latestSession?.let {
      sessionManager.getSession(user, latestSession)?.let { session -> return session }
    }

    val newSession =
      sessionManager.createSession(user, responseMode, "New ${responseMode.name} Session")
        ?: throw IllegalStateException("Failed to create new session")
    return newSession
  }

  // Returns whether the switch happened. Assigning currentSession restarts history loading, and
  // onSessionAction deletes a session only after a true result.
  private fun switchToNewSession(user: SessionManager.User): Boolean {
    if (!canStartNewSession) {
      logger.warn(
        "Can't start a new session right now " +
          "(receiving response: ${conversationCollector.isBusyReceiving.value}, " +
          "state: ${_timelineState.value::class.java.simpleName})"
      )
      return false
    }
    val newSession =
      sessionManager.createSession(user, responseMode, "New ${responseMode.name} Session")
        ?: throw IllegalStateException("Failed to create new session")
    currentSession.value = newSession
    return true
  }

  // Loads the chosen session, throwing if it cannot be found. Assigning it triggers the same
  // reload as a new session.
  private fun switchSession(user: SessionManager.User, sessionInfo: SessionInfo): Boolean {
    if (!canSwitchSession) {
      logger.warn(
        "Can't switch session right now " +
          "(receiving response: ${conversationCollector.isBusyReceiving.value}, " +
          "state: ${_timelineState.value::class.java.simpleName})"
      )
      return false
    }
    val selectedSession = sessionManager.getSession(user, sessionInfo) ?: throw IllegalStateException("Failed to select session")
    currentSession.value = selectedSession
    return true
  }

  // Returns the message list that can be edited. It is null outside Content, for an empty
  // timeline, or when the conversation is the last message while a response is still streaming.
  private fun getModifiableConversationHistoryState(
    conversationId: String
  ): TimelineHistoryState.WithMessages? {
    val state = timelineState.value as? TimelineState.Content ?: return null
    val historyState = state.historyState as? TimelineHistoryState.WithMessages ?: return null
    if (state.isBusyReceiving) {
      val lastMessage = historyState.messages.lastOrNull()
      if (lastMessage?.conversationId == conversationId) return null
    }
    return historyState
  }

  // Cancels the session collector, the action refresher, which may live in another scope, the
  // issue collector, the running query and the chunk watcher, and then the scope. Finally it
  // disposes the attachment preparer, the collector and the context drawer.
  override fun dispose() {
    conversationCollectionJob.cancel("Disposing")
    refreshActionsJob?.cancel("Disposing")
    issuesJob?.cancel("Disposing")
    queryJob.get()?.cancel("Disposing")
    queryStateJob?.cancel("Disposing")
    scope.cancel("Disposing")
    Disposer.dispose(queryAttachmentPreparer)
    Disposer.dispose(conversationCollector)
    Disposer.dispose(contextDrawerController)
  }
}
