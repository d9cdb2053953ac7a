/*
 * Holds the state behind a chat timeline as coroutine flows: a scope on the EDT dispatcher with a
 * supervisor job owns the collectors, and each mutable flow is published through a read-only view.
 * Derived flows depend on declaration order, because property initializers run top to bottom, so
 * each source flow must be declared before any flow built from it. The current session feeds a
 * session-info flow that skips sessions without info. Model info, selected documents (deduplicated
 * by presentable URL) and the session are combined on the default dispatcher into the active
 * session summary, which only emits when it changes.
 */
package com.android.studio.ml.bot.ui.compose.timeline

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
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.annotations.VisibleForTesting

/**
 * All collaborators, the three dispatchers, the logger and the logging query limit are passed in
 * through the constructor. The optional agent changes drawer state defaults to null and is kept in
 * a private field.
 */
@VisibleForTesting
open class ComposeTimelineControllerImpl(
  private val project: Project,
  private val botModel: BotModel,
  private val chatModelManager: ChatModelManager,
  private val toolWindowService: BotToolWindowService,
  private val queryAttachmentPreparer: QueryAttachmentPreparer,
  private val actionRegistry: Set<ChunkAction>,
  private val conversationCollector: ConversationCollector,
  private val commandInterpreter: CommandInterpreter,
  private val appSettings: StudioBotAppSettings,
  private val authenticator: Authenticator,
  private val composeFlags: StudioBotDebugFlags,
  private val edtDispatcher: CoroutineContext,
  private val defaultDispatcher: CoroutineDispatcher,
  private val ioDispatcher: CoroutineDispatcher,
  private val studioBotFlags: StudioBotFlags,
  private val settingsNotificationService: StudioBotSettingsNotificationService,
  private val brandingProviderFactory: ProductBrandingProviderFactory,
  private val navigationDestinationFlow: StateFlow<NavDestination>,
  private val verifiedResponseHandler: VerifiedResponseHandler,
  private val conversationFlow: MutableSharedFlow<SmlConversation>,
  private val responseMode: ResponseMode,
  private val sessionManager: SessionManager,
  private val getUpdateChunkActionRunnable: (Project, ChunkAction) -> (() -> Unit),
  private val metricsReporter: MetricsReporter,
  private val logger: Logger,
  private val queryLimitForLogging: Int,
  agentChangesDrawerState: AgentChangesDrawerState? = null,
) : ComposeTimelineController, Disposable {
  // Because of the SupervisorJob, a failing child coroutine does not cancel its siblings or the
  // scope. Children run on edtDispatcher unless they switch context themselves.
  private val scope = CoroutineScope(SupervisorJob() + edtDispatcher)

  private val agentChangesDrawerState: AgentChangesDrawerState? = agentChangesDrawerState

  // It has no initializer, so Kotlin requires it to be assigned exactly once during construction.
  private val conversationCollectionJob: Job
  @VisibleForTesting private val refreshActionsJob: Job?
  private var issuesJob: Job? = null
  // It starts as null and is reassigned over the controller's lifetime, unlike the val jobs above.
  private var queryStateJob: Job? = null

  // It is seeded with the branding the factory builds for a null argument.
  private val brandingProvider =
    MutableStateFlow<ChatBrandingProvider>(brandingProviderFactory.build(null))

  // It is a plain list with no synchronization.
  @VisibleForTesting private val toolCallStateListenerJobs = mutableListOf<Job>()

  // The stream starts as Loading if the model info is still null when this is constructed, and as
  // Idle otherwise. The blocks list starts empty.
  private val _timelineState: MutableStateFlow<TimelineState> =
    MutableStateFlow(
      TimelineState(
        blocksList = listOf(),
        streamState =
          if (botModel.modelInfoFlow.value == null) StreamState.Loading else StreamState.Idle,
      )
    )
  private val timelineState: StateFlow<TimelineState> = _timelineState.asStateFlow()

  // Like the jobs above, this field and the flows below are declared without values and must be
  // assigned during construction.
  private val queryBoxController: QueryBoxController

  private val _modelIssueState: MutableStateFlow<ModelIssue>
  private val modelIssueState: StateFlow<ModelIssue>

  private val _deprecationBannerState: MutableStateFlow<DeprecationBannerState>
  private val deprecationBannerState: StateFlow<DeprecationBannerState>

  // An AtomicReference created with no argument holds null, so no query job is recorded at first.
  @VisibleForTesting private var queryJob = AtomicReference<Job>()

  // The flag's value is read once at construction and converted to Int.
  private val minToolCallStatusDurationMillis =
    composeFlags.getMinToolCallStatusDurationMs().toInt()
  // It starts as null, meaning no tool call time has been recorded.
  private var timeOfLastToolCallMs: Long? = null

  // It is seeded from the timeline's initial currentToolCall. This only works because
  // _timelineState is declared earlier; moving this line above it would read an uninitialized
  // field during construction.
  @VisibleForTesting
  private val currentToolCall =
    MutableStateFlow<SmlConversation.ToolCallChunk?>(timelineState.value.currentToolCall)

  // The cancellable query state starts as a fresh ActiveQueryState.
  private val _cancellableQueryState = MutableStateFlow<CancellableQueryState>(ActiveQueryState())
  private val cancellableQueryState = _cancellableQueryState.asStateFlow()

  private val isPlanExpanded = MutableStateFlow<Boolean>(false)

  // Auto-scroll is on by default.
  private val _isAutoScrollEnabled = MutableStateFlow<Boolean>(true)
  private val isAutoScrollEnabled: StateFlow<Boolean> = _isAutoScrollEnabled.asStateFlow()

  // It starts as Session.INITIALISED_CONVERSATION.
  private val currentSession = MutableStateFlow<Session>(Session.INITIALISED_CONVERSATION)

  // mapNotNull drops sessions whose sessionInfo is null, so this flow keeps the last non-null
  // info. With Eagerly, collection starts in scope right away, before anyone subscribes.
  private val currentSessionInfo: StateFlow<SessionInfo> =
    currentSession
      .mapNotNull { session -> session.sessionInfo }
      .stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = currentSession.value.sessionInfo,
      )

  // The drawer controller receives this controller's scope, so its coroutines become children of
  // the same SupervisorJob and run with edtDispatcher as the default.
  private val contextDrawerController: ContextDrawerController =
    ContextDrawerControllerImpl(
      appSettings,
      edtDispatcher,
      defaultDispatcher,
      scope,
      brandingProviderFactory,
      navigationDestinationFlow,
      toolWindowService,
    )

  // A plain mutable map with no synchronization, keyed by String.
  private val agentSessionRegistry: MutableMap<String, PinnedAgent> = mutableMapOf()

  // Session ID to whether its topics were dismissed.
  private val sessionTopicDismissalRegistry: MutableMap<String, Boolean> = mutableMapOf()

  // Dismissing a topic only records true for that id in sessionTopicDismissalRegistry and does not
  // emit a new topic state, while removing a topic does nothing. The initial state has no active
  // topics.
  private val _sessionTopicState =
    MutableStateFlow(
      SessionTopicState(
        activeTopics = listOf(),
        onDismissTopic = { id -> sessionTopicDismissalRegistry[id] = true },
        onRemoveTopic = { _ -> },
      )
    )
  private val sessionTopicState: StateFlow<SessionTopicState> = _sessionTopicState.asStateFlow()

  // With replay = 1, a collector that subscribes after the readiness signal still receives the
  // latest Unit instead of waiting forever.
  private val conversationCollectorReadiness = MutableSharedFlow<Unit>(replay = 1)

  /** Info about the active session, computed on the default dispatcher. */
  private val activeSessionInfo: StateFlow<ActiveSessionInfo> =
    combine(
        botModel.modelInfoFlow,
        botModel.selectedDocsFlow.map { selectedDocs ->
          selectedDocs.distinctBy { it.presentableUrl }
        },
        currentSession,
        currentSessionInfo,
      ) { _, sessionContextFiles, _, currentSessionInfo ->
        ActiveSessionInfo(
          sessionTitle = currentSessionInfo.title,
          sessionProjectPath = project.basePath.orEmpty(),
          contextFiles = sessionContextFiles.map { Pair(it.presentableUrl, it.uri.toString()) },
        )
      }
      .distinctUntilChanged()
      .flowOn(defaultDispatcher)
      .stateIn(
        scope,
        SharingStarted.Eagerly,
        ActiveSessionInfo(sessionProjectPath = project.basePath.orEmpty()),
      )

  // These compile-time string constants are private to this class and shared by all of its
  // instances.
  companion object {
    private const val SWITCH_SESSIONS_WITHOUT_CONFIRMATION_CHANGES_KEY =
      "StudioBot.SwitchSessionsWithoutConfirmation.Changes"
    private const val SWITCH_SESSIONS_WITHOUT_CONFIRMATION_STOP_RESPONSE_KEY =
      "StudioBot.SwitchSessionsWithoutConfirmation.StopResponse"
  }
}
