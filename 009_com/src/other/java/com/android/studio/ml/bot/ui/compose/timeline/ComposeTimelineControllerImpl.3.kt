/*
 * Connects a chat timeline UI to the active conversation, the settings and the session history. It
 * runs everything in one coroutine scope, either passed in or created with a supervisor job, and
 * disposing the controller cancels only a scope it created itself. Construction starts several
 * collectors: available actions refresh suggestions, tool-call state reaches the tool window in
 * Gemini CLI mode, branding signals rebuild the branding provider, and settings changes update the
 * banners. The timeline state also holds a queue of pending messages, which the query box adds to
 * and which sendFromQueue reorders before cancelling the running query job. Derived values such as
 * auto-scroll, session topic and active session info are StateFlows started WhileSubscribed, so
 * their upstream flows run only while something observes them.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.StudioBotDebugFlags
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerStateImpl
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * If studioBotEvaluator is not given, it returns the response unchanged and ignores its second
 * argument. scopeOverride and agentChangesDrawerStateFactory let a caller supply the scope and the
 * drawer state instead of the defaults built below.
 */
@VisibleForTesting
open class ComposeTimelineControllerImpl(
  override val project: Project,
  private val model: BotModel,
  private val chatModelManager: ChatModelManager,
  private val botToolWindowService: BotToolWindowService,
  private val queryAttachmentPreparer: QueryAttachmentPreparer,
  private val enabledExtensionContributorIds: Set<ContributorId>,
  private val conversationCollector: ConversationCollector,
  private val commandInterpreter: CommandInterpreter,
  override val appSettings: StudioBotAppSettings,
  private val authenticator: Authenticator,
  private val debugFeatureEnabler: StudioBotDebugFlags,
  private val backgroundCoroutineContext: CoroutineContext,
  private val mainCoroutineContext: CoroutineDispatcher,
  private val ioCoroutineContext: CoroutineDispatcher,
  override val studioBotFlags: StudioBotFlags,
  private val settingsNotificationService: StudioBotSettingsNotificationService,
  private val productBrandingProviderFactory: ProductBrandingProviderFactory,
  private val brandChangeSignal: StateFlow<Any>,
  private val verifiedResponseHandler: VerifiedResponseHandler,
  private val forceShowBranding: MutableSharedFlow<Any>,
  override val responseMode: ResponseMode,
  private val sessionManager: SessionManager,
  private val studioBotEvaluator: Function2<String, String, String> = { response, _ ->
    response
  },
  private val metricsReporter: MetricsReporter,
  private val scopeOverride: CoroutineScope? = null,
  agentChangesDrawerStateFactory: ((CoroutineScope) -> AgentChangesDrawerState)? = null,
) : ComposeTimelineController, Disposable {

  // SupervisorJob keeps a failing child coroutine from cancelling the other collectors started in
  // this scope. The project name in the coroutine name tells apart controllers from different
  // projects.
  private val scope: CoroutineScope = scopeOverride ?: CoroutineScope(CoroutineName("ComposeTimelineControllerImpl: ${project.name}") + backgroundCoroutineContext + SupervisorJob())

  @VisibleForTesting
  fun isScopeActive(): Boolean {
    return scope.isActive
  }

  @VisibleForTesting
  fun isCollectingConversations(): Boolean {
    return conversationCollectionJob.isActive
  }

  // The flag is read once, at construction. When it is on, a supplied factory takes priority,
  // otherwise the default drawer state is built on this controller's scope.
  override val agentChangesDrawerState: AgentChangesDrawerState? =
    if (StudioBotFlags.isTwoPaneAgentEnabled()) {
      agentChangesDrawerStateFactory?.invoke(scope) ?: AgentChangesDrawerState(AgentChangesDrawerStateImpl(project, scope))
    }
    else {
      null
    }

  // collectLatest cancels collection of the previous conversation's actions as soon as another
  // conversation becomes active. A null conversation collects nothing until the next change.
  private val conversationCollectionJob: Job = scope.launch {
    conversationCollector.activeConversation.collectLatest { activeConversation ->
      activeConversation?.availableActions?.collect { refreshSuggestions(it) }
    }
  }

  @VisibleForTesting
  // Shares the collection job above, which follows changes to the active conversation.
  val refreshActionsJob: Job? = conversationCollectionJob

  // Starts from the provider created for null. The branding collector in init replaces it with one
  // created from the model name, except in unit-test mode.
  override val brandingProvider: MutableStateFlow<ChatBrandingProvider> =
    MutableStateFlow(productBrandingProviderFactory.create(null))

  @VisibleForTesting
  val toolCallStateListenerJobs: MutableList<Job> = mutableListOf()

  init {
    // Disposing this controller also disposes the conversation collector.
    Disposer.register(this, conversationCollector)
    // The owned scope ends with this controller. A scope passed in stays with its owner.
    Disposer.register(this) { if (scopeOverride == null) scope.cancel() }

    if (StudioBotFlags.isGeminiCli()) {
      scope.launch(mainCoroutineContext) {
        conversationCollector.activeConversation.collect { activeConversation ->
          toolCallStateListenerJobs.apply {
            forEach { task -> task.cancel() }
            clear()
          }

          withContext(mainCoroutineContext) {
            activeConversation?.apply {

              toolCallStateListenerJobs.add(scope.launch {
                activity.toolCallState.collect { toolState ->
                  botToolWindowService.updateToolState(toolState)
                }
              })
            }
          }
        }
      }
    }

    // In unit-test mode this collector never starts, so brandingProvider keeps its initial value.
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      // onStart emits once, so the provider is rebuilt at startup even without a signal.
      // debounce(200) merges bursts: three signals within 200 ms cause one rebuild.
      val brandingChange = brandChangeSignal
        .onStart { emit(Unit) }
        .debounce(200)

      scope.launch(mainCoroutineContext) {
        brandingChange.collect {
          brandingProvider.value = productBrandingProviderFactory.create(model.name)
        }
      }
    }

    scope.launch(backgroundCoroutineContext) {
      settingsNotificationService.settingsFlow.collect { mode ->
        updateBannerStates(mode)
      }
    }
    // Applies the current value right away instead of waiting for the collector above to run.
    updateBannerStates(appSettings.getGeminiUpsellSettingsFlow().value)
  }

  private val _timelineState = MutableStateFlow<TimelineState>(TimelineState.Initializing)
  override val timelineState: StateFlow<TimelineState> = _timelineState
  override val queryBoxController = QueryBoxController(
    project,
    responseMode,
    appSettings,
    scope,
    mainCoroutineContext,
    backgroundCoroutineContext,
    conversationCollector.activeConversation,
    getCanClearHistory = this::getCanClearHistory,
    onSlashCommand = commandInterpreter::runSlashCommand,
    onSendMessage = ::addToQueue,
    showNotification = getNotificationCallback(project),
    onUpdateSettings = { modeOverrides ->
      appSettings.updateGeminiUpsellBannerMode(modeOverrides.geminiUpsellBanner)
    })
  override val modelIssueState = conversationCollector.activeConversationModelIssue

  private val _deprecationBannerState = MutableStateFlow<DeprecationBannerState>(DeprecationBannerState.Hidden)
  override val deprecationBannerState: StateFlow<DeprecationBannerState> = _deprecationBannerState

  // Clearing is allowed only when no response is being received and the timeline shows content
  // with messages. While a reply streams, this returns false.
  override fun getCanClearHistory(): Boolean {
    val state = _timelineState.value
    return !conversationCollector.isBusyReceiving.value && state is TimelineState.Content && state.historyState is TimelineHistoryState.WithMessages
  }

  // The update returns the same instance, so the StateFlow does not emit. Only the nested
  // dismissed flag changes, which observers must watch directly.
  override fun dismissDeprecated() {
    _deprecationBannerState.update {
      if (it is DeprecationBannerState.Shown.Dismissible) {
        it.dismissed.value = true
      }
      it
    }
  }

  // The AtomicReference lets sendFromQueue take and clear the job in one step.
  @VisibleForTesting
  var queryJob = AtomicReference<Job?>()
    private set

  @VisibleForTesting
  val currentToolCall: MutableStateFlow<SmlConversation.ToolCallChunk?> = MutableStateFlow(null)
  private val _cancellableQueryState = MutableStateFlow<CancellableQueryState?>(null)
  override val cancellableQueryState: StateFlow<CancellableQueryState?> = _cancellableQueryState

  override val isPlanExpanded = MutableStateFlow(false)

  override fun setPlanExpanded(expanded: Boolean) {
    isPlanExpanded.value = expanded
  }

  override fun cancelPlan() {
    if (studioBotFlags.isPlanToolEnabled) {
      // This runs before the state check, so a session without an id throws even when no plan is
      // shown.
      val sessionId = requireNotNull(currentSession.value.sessionInfo.id)
      // Only Idle.WithPlan changes: the stored plan for the session is cleared and the state
      // becomes Idle.WithoutPlan. All other states stay as they are.
      _cancellableQueryState.update { currentValue ->
        when (currentValue) {
          is CancellableQueryState.Idle.WithPlan -> {
            PlanManager.clearPlan(sessionId)
            CancellableQueryState.Idle.WithoutPlan
          }

          else -> currentValue
        }
      }
    }
  }

  // Auto-scroll is on while no exchange is expanded. Any state other than Content counts as on.
  override val isAutoScrollEnabled: StateFlow<Boolean> = timelineState.flatMapLatest { state ->
    when (state) {
      is TimelineState.Content -> state.expandedExchange.map { it == null }
      else -> flowOf(true)
    }
  }.stateIn(scope, SharingStarted.WhileSubscribed(), true) // Initial value can be true

  // Only the two running states carry a message. Idle or null states are returned unchanged.
  private fun updateRunningQueryStateMessage(message: String) {
    _cancellableQueryState.update { currentState ->
      when (currentState) {
        is CancellableQueryState.Running.WithPlan -> {
          currentState.copy(message = message)
        }

        is CancellableQueryState.Running.WithoutPlan -> {
          currentState.copy(message = message)
        }

        else -> {
          currentState
        }
      }
    }
  }

  // Each controller starts with a fresh session from the session manager.
  private val currentSession: MutableStateFlow<Session> = MutableStateFlow(sessionManager.createSession())

  override val currentSessionInfo: StateFlow<SessionInfo?> = currentSession.map { it.sessionInfo }
    .stateIn(scope, SharingStarted.WhileSubscribed(), null)

  override val contextDrawerController = ContextDrawerController(
    project,
    scope,
    onOpenItem = commandInterpreter::openContextItem
  )

  override val sessionTopicState =
    currentSessionInfo.flatMapLatest { sessionInfo ->
      sessionInfo?.let {
        // A topic is shown only while the session still has the default name. It follows the
        // session manager's display name for that id. Any other name, or no session, gives a
        // disabled, empty topic.
        if (sessionInfo.displayName == Session.defaultSessionName) {
          sessionManager.getSessionInfo(sessionInfo.id).map { it.displayName }
            .combine(flowOf(true), { topic, enabled -> SessionTopicState(enabled, topic) })
        }
        else {
          flowOf(SessionTopicState(false, ""))
        }
      } ?: flowOf(SessionTopicState(false, ""))
    }.stateIn(scope, SharingStarted.WhileSubscribed(), SessionTopicState(false, ""))

  // The flag is read once. When it is on, each context reference's provider is invoked once per
  // query-state emission, on the background context, and null results are dropped.
  override val activeSessionInfo: StateFlow<ActiveSessionInfo> = (if (StudioBotFlags.isAttachContextEnabled()) {

    queryBoxController.queryState
      .flatMapLatest { queryReferences ->
        val contextItemFlows = queryReferences.references.mapNotNull { reference ->
          when (reference) {
            is QueryReference.LiveActiveContext -> reference.provider
            is QueryReference.RemovableContext -> reference.provider
            else -> null
          }
        }.map { provider ->
          kotlinx.coroutines.flow.flow {
            emit(provider.invoke())
          }.flowOn(backgroundCoroutineContext)
        }

        currentSessionInfo.combine(
          if (contextItemFlows.isEmpty()) flowOf(listOf())
          else combine(contextItemFlows) { it.filterNotNull() }
        ) { sessionInfo, references ->
          val contextReference = ContextLiveCandidate(sessionInfo, references)
          ActiveSessionInfo(currentSession = sessionInfo, contextReference = contextReference)
        }
      }
  }
  else currentSessionInfo.map { sessionInfo ->
    ActiveSessionInfo(currentSession = sessionInfo, contextReference = null)
  })
    .stateIn(scope, SharingStarted.WhileSubscribed(), ActiveSessionInfo(currentSession = null, contextReference = null))

  // The queue changes only when the timeline shows content with messages. Otherwise the message is
  // dropped. For example, with queue [A, B], adding C gives [A, B, C].
  private fun addToQueue(queuedMessage:QueuedMessage) {
    _timelineState.update {
      if (it !is TimelineState.Content) return@update it
      val history = it.historyState as? TimelineHistoryState.WithMessages ?: return@update it
      it.copy(historyState = history.copy(queuedMessages = history.queuedMessages.add(queuedMessage)))
    }
  }

  // Removes the first equal entry. If the message is not queued, the queue stays the same.
  override fun removeFromQueue(queuedMessage: QueuedMessage) {
    _timelineState.update {
      if (it !is TimelineState.Content) return@update it
      val history = it.historyState as? TimelineHistoryState.WithMessages ?: return@update it
      it.copy(historyState = history.copy(queuedMessages = history.queuedMessages.remove(queuedMessage)))
    }
  }

  // Moves the message to the front of the queue and cancels the running query.
  override fun sendFromQueue(queuedMessage:QueuedMessage){
    _timelineState.update {
      if (it !is  TimelineState.Content) return@update it
      val history = it.historyState as? TimelineHistoryState.WithMessages ?: return@update it
      // With queue [A, B, C], sending C gives [C, A, B]. A message that is not yet queued is still
      // put in front.
      it.copy(historyState = history.copy(queuedMessages = persistentListOf(queuedMessage)
        .addAll(history.queuedMessages.remove(queuedMessage))))
    }
    // getAndSet(null) clears the reference, so a job is cancelled once at most. It is cancelled
    // even when the timeline state above was left unchanged.
    queryJob.getAndSet(null)?.cancel(CancellationException("Sending message from the queue"))
  }

}
