/*
 * Sets up the state holders and coroutine wiring of the controller behind a bot timeline that runs
 * in chat or agent mode. Kotlin runs property initializers and the init block in textual order, so
 * every state flow, the scope and the query box controller exist before any observer starts. The
 * init block then pairs each input flow (collector messages and busy state, tool window requests,
 * chat model, authentication, settings notifications, navigation, conversations, deprecation
 * policy and tool calls) with a handler factory that receives this controller, and launches it in
 * the controller's scope. Child disposables and a session cleanup job are tied to this object's
 * disposal.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.StudioBotDebugFlags
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.flow.mapStateIn
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

/**
 * Controller implementation whose constructor takes its collaborators and dispatchers directly.
 * The two trailing optional parameters change wiring: a non-null actionsRegistryScope hosts the
 * action refresh job instead of the controller scope, and sessionHistoryBlocker is handed to the
 * conversation collection handler.
 */
@StabilityInferred(parameters = 0)
@VisibleForTesting
internal open class ComposeTimelineControllerImpl(
  override val project: Project,
  internal val botModel: BotModel,
  private val chatModelManager: ChatModelManager,
  internal val toolWindowService: BotToolWindowService,
  internal val queryAttachmentPreparer: QueryAttachmentPreparer,
  internal val actionRegistry: Set<ChunkAction>,
  internal val conversationCollector: ConversationCollector,
  internal val commandInterpreter: CommandInterpreter,
  private val appSettings: StudioBotAppSettings,
  internal val authenticator: Authenticator,
  private val composeFlags: StudioBotDebugFlags,
  private val edtDispatcher: CoroutineContext,
  internal val defaultDispatcher: CoroutineDispatcher,
  private val ioDispatcher: CoroutineDispatcher,
  override val studioBotFlags: StudioBotFlags,
  private val settingsNotificationService: StudioBotSettingsNotificationService,
  internal val brandingProviderFactory: ProductBrandingProviderFactory,
  private val navigationDestinationFlow: StateFlow<NavDestination>,
  internal val verifiedResponseHandler: VerifiedResponseHandler,
  internal val conversationFlow: MutableSharedFlow<SmlConversation>,
  override val responseMode: ResponseMode,
  internal val sessionManager: SessionManager,
  internal val getUpdateChunkActionRunnable:
    (project: Project, action: ChunkAction) -> () -> Unit,
  private val metricsReporter: MetricsReporter,
  actionsRegistryScope: CoroutineScope? = null,
  sessionHistoryBlocker: (suspend () -> Unit)? = null,
) : ComposeTimelineController, Disposable {

  internal val logger = Logger.getInstance(ComposeTimelineControllerImpl::class.java)

  private val queryLimitForLogging = 250

  // Tool call chunk currently tracked, or null when there is none. In this file it is observed
  // only when the permission model flag is off, where each value goes to the tool call handler.
  @VisibleForTesting
  private val currentToolCall = MutableStateFlow<SmlConversation.ToolCallChunk?>(null)

  /** Job running the conversation collection. */
  private val conversationCollectionJob: Job

  /** The Scope that we use for Creating Jobs and Launching coroutines. */
  internal val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))

  /** The store for timeline state */
  private val _timelineState = MutableStateFlow<TimelineState>(TimelineState.Initializing)
  // Read-only view of the timeline state, which starts as Initializing until a handler replaces
  // it.
  private val timelineState = _timelineState.asStateFlow()

  /** Controller to handle the query box */
  internal val queryBoxController = QueryBoxController.create(
    project = project,
    controllerScope = scope,
    edtDispatcher = edtDispatcher,
    defaultDispatcher = defaultDispatcher,
  )

  /** Content state for model issues */
  private val _modelIssueState = MutableStateFlow<ModelIssue>(ModelIssue.None)
  // Read-only model issue state, starting at ModelIssue.None.
  private val modelIssueState = _modelIssueState.asStateFlow()

  /** Content state for deprecation banner */
  private val _deprecationBannerState = MutableStateFlow(
    DeprecationBannerState.fromDeprecationPolicy(
      GeminiApiStatusProvider.getInstance().currentDeprecationPolicy
    )
  )
  // The initial banner state is computed once, at construction, from the deprecation policy
  // current at that moment. Later changes arrive through the deprecationPolicyFlow observer
  // started in init.
  private val deprecationBannerState = _deprecationBannerState.asStateFlow()

  /** State of the agent changes drawer; null when the drawer is disabled. */
  override val agentChangesDrawerState: AgentChangesDrawerState? =
    if (studioBotFlags.isAgentChangesDrawerEnabled) AgentChangesDrawerState(project, scope, metricsReporter) else null

  // Starts from the provider that the factory returns for a null argument.
  private val brandingProvider = MutableStateFlow<ChatBrandingProvider>(brandingProviderFactory.chatBrandingProvider(null))

  /** A job that refreshes the actions in the chat. */
  @VisibleForTesting private val refreshActionsJob: Job?
  private var queryStateJob: Job?
  /** Jobs listening to tool call state. */
  @VisibleForTesting private val toolCallStateListenerJobs = Collections.synchronizedList(mutableListOf<Job>())

  /** A reference to current running query. */
  @VisibleForTesting private var queryJob = AtomicReference<Job?>(null)

  /** A minimum duration for showing a tool call progress indicator. */
  private val minToolCallStatusDurationMillis = 2000

  /** The state of the cancellable query. */
  private val _cancellableQueryState = MutableStateFlow<CancellableQueryState>(CancellableQueryState.Idle.WithoutPlan)
  // Read-only cancellable query state, starting as Idle.WithoutPlan.
  private val cancellableQueryState = _cancellableQueryState.asStateFlow()

  /** Whether the plan is expanded or collapsed. */
  private val isPlanExpanded = MutableStateFlow(false)

  /** The state for whether auto-scroll is enabled */
  private val _isAutoScrollEnabled = MutableStateFlow<Boolean>(
    responseMode == ResponseMode.Agent &&
      StudioBotFlags.getInstance().isAutoScrollButtonEnabled
  )
  // The initial value is true only in Agent mode with the auto-scroll button flag on. For example,
  // Chat mode gives false whatever the flag says. The flag is read through
  // StudioBotFlags.getInstance(), not through the studioBotFlags constructor parameter.
  private val isAutoScrollEnabled = _isAutoScrollEnabled.asStateFlow()

  /** The state flow of [Session] representing the current session. */
  private val currentSession = MutableStateFlow(getLatestOrCreateSession(SessionManager.User.Guest))

  /** The current session info. */
  override val currentSessionInfo: StateFlow<SessionInfo> = currentSession.mapStateIn(scope, transform = { it.sessionInfo })

  /** Drawer state */
  override val contextDrawerController = ContextDrawerController(project, scope, currentSessionInfo)

  /**
   * Registry of pinned agents.
   */
  private val agentSessionRegistry = mutableMapOf<String, PinnedAgent>()

  /**
   * Registry of dismissed session topics.
   */
  private val sessionTopicDismissalRegistry = mutableMapOf<String, Boolean>()

  /**
   * The state of showing a session topic in the UI.
   */
  private val _sessionTopicState = MutableStateFlow<SessionTopicState>(SessionTopicState.NothingToShow)
  // Read-only session topic state, starting at NothingToShow.
  private val sessionTopicState = _sessionTopicState.asStateFlow()

  // flatMapLatest drops the old session's combine whenever currentSession changes, so only the
  // newest session's entries are tracked. The flag is true only when that session has no entries
  // and the collector is not receiving. For example, an empty session while a response streams in
  // gives false. Eager sharing with a synchronously computed initial value means readers see a
  // correct value before the first emission.
  private val activeSessionInfo: StateFlow<ActiveSessionInfo> = currentSession
    .flatMapLatest { session ->
      combine(session.entries, conversationCollector.isBusyReceiving) { entries, isBusy ->
        ActiveSessionInfo(session.sessionInfo, entries.isEmpty() && !isBusy)
      }
    }
    .stateIn(
      scope = scope,
      started = SharingStarted.Eagerly,
      initialValue = ActiveSessionInfo(
        sessionInfo = currentSession.value.sessionInfo,
        currentSession.value.entries.value.isEmpty() && !conversationCollector.isBusyReceiving.value,
      ),
    )

  /**
   * Readiness signals of the conversation collector; keeps up to 2 pending signals and drops the oldest.
   */
  private val conversationCollectorReadiness = MutableSharedFlow<Unit>(extraBufferCapacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  // Each observer below is launched in scope and runs on defaultDispatcher unless another
  // dispatcher is given.
  init {
    // Observe the ConversationCollector busy and new message flows
    conversationCollector.newMessagesFlow
      .onEach(newMessagesHandler(controller = this))
      .flowOn(defaultDispatcher)
      .launchIn(scope = scope)

    // Busy-state changes go to their own handler, separate from the new-message observer above.
    conversationCollector.isBusyReceiving
      .onEach(busyReceivingHandler(controller = this))
      .flowOn(defaultDispatcher)
      .launchIn(scope = scope)

    // In chat mode, handle query requests coming from the tool window
    if (responseMode == ResponseMode.Chat) {
      // Only in Chat mode. Null requests are dropped, and a request whose sendQueryKeySelector key
      // equals that of the request just before it is skipped. An identical request can pass again
      // only after one with a different key.
      toolWindowService.sendQueryRequests
        .filterNotNull()
        .distinctUntilChangedBy(sendQueryKeySelector)
        .onEach(sendQueryHandler(controller = this))
        .flowOn(defaultDispatcher)
        .launchIn(scope = scope)

      // Same filtering as above for user queries, keyed by sendUserQueryKeySelector.
      toolWindowService.sendUserQueryRequest
        .filterNotNull()
        .distinctUntilChangedBy(sendUserQueryKeySelector)
        .onEach(sendUserQueryHandler(controller = this))
        .flowOn(defaultDispatcher)
        .launchIn(scope = scope)
    }
    // Agent mode starts no request observers. It launches a single coroutine running the agent
    // mode handler instead.
    if (responseMode == ResponseMode.Agent) {
      scope.launch(block = agentModeHandler(controller = this), context = defaultDispatcher)
    }

    // Null filtering is applied after withPrevious, so it acts on the items withPrevious produces.
    chatModelManager.currentChatModel
      .withPrevious()
      .filterNotNull()
      .onEach(chatModelHandler(controller = this))
      .flowOn(context = defaultDispatcher)
      .launchIn(scope = scope)

    // A val assigned in init must be assigned exactly once here. The optional
    // sessionHistoryBlocker is passed through to the collection handler unchanged.
    conversationCollectionJob =
      scope.launch(block = conversationCollectionHandler(controller = this, sessionHistoryBlocker), context = defaultDispatcher)

    // Handle incoming requests to stage queries
    toolWindowService.stageQueryRequests
      .onEach(stageQueryHandler(controller = this))
      .flowOn(edtDispatcher)
      .launchIn(scope)

    // This might be the same scope as [scope] if no [actionsRegistryScope] is provided.
    val actionsRegistryScope2 = actionsRegistryScope ?: scope
    // With an external actionsRegistryScope, this job belongs to that scope, so its lifetime
    // follows that scope rather than the controller's scope.
    refreshActionsJob = actionsRegistryScope2.launch(block = refreshActionsHandler(controller = this))

    // Update the UI state for authentication
    authenticator.authenticationState
      .onEach(authenticationStateHandler(controller = this))
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // React to settings notifications
    settingsNotificationService.notificationsFlow(this)
      .onEach(settingsNotificationHandler(controller = this))
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // Each navigation destination emitted by the injected StateFlow, including its current value,
    // is passed to the navigation handler.
    navigationDestinationFlow.onEach(navigationHandler(controller = this))
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // mapLatest cancels a still-running handler call when a newer conversation arrives, so only
    // the latest filtered conversation finishes processing. The resulting Job is kept in
    // queryStateJob.
    queryStateJob = conversationFilterFlow(conversationFlow)
      .mapLatest(queryStateHandler(controller = this))
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // The reference is kept only in a local, and the dispose lambda below is what cancels it.
    val sessionCleanUpJob = scope.launch(block = sessionCleanUpHandler(controller = this), context = defaultDispatcher)

    // Observe deprecation policy
    GeminiApiStatusProvider.getInstance().deprecationPolicyFlow
      .onEach(deprecationPolicyHandler(controller = this))
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // The service is looked up whatever the permission model flag says.
    val agentSettingsService = service<AgentSettingsService>()
    // With the permission model enabled, neither the tool call observer nor the auto-approve
    // observer is started.
    if (!studioBotFlags.isPermissionModelEnabled) {
      // No flowOn here, so the handler runs on the scope's own defaultDispatcher context.
      currentToolCall
        .onEach(toolCallHandler(agentSettingsService, controller = this))
        .launchIn(scope)

      // Auto-approve setting changes go to their own handler, started only in this same branch.
      agentSettingsService.isAutoApproveEnabled
        .onEach(autoApproveHandler(controller = this))
        .launchIn(scope)
    }

    // Registering as a child means disposing this controller also disposes the context drawer
    // controller.
    Disposer.register(this, contextDrawerController)
    // The drawer state exists only when its flag is on, so it is registered only then.
    agentChangesDrawerState?.let { drawerState ->
      Disposer.register(this@ComposeTimelineControllerImpl, drawerState)
    }

    // A lambda disposable, run when this controller is disposed.
    Disposer.register(this) {
      // The cancellation message identifies disposal as the cause of cancellation.
      sessionCleanUpJob.cancel("Disposing TimelineController")
    }
  }

  companion object
}
