/*
 * Turns bot model conversations into a Compose timeline state, and tracks the query that is
 * currently running so the UI can show its status and stop it. At construction, the init block
 * starts every collector in one supervisor scope. One job loads the persisted history, replays it
 * through the conversation collector, and then keeps feeding live conversation events to that
 * collector. The collector's new messages are folded into _timelineState, which moves from
 * Initializing or LoadingHistory to Content. User queries, external queries and agent runs each
 * launch a job in the scope and hand it to updateQueryStateOnSubmittedQuery, so
 * cancellableQueryState goes Running, then Stopping on cancel, then Idle when the job ends;
 * response chunks in between rewrite the Running message with tool or thought status. dispose
 * cancels the tracked jobs and the scope, then disposes the helpers this class owns.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ContextReference
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.QueryReference
import com.android.studio.ml.RemoteContextReference
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.OptimizingQueryAttachmentPreparer
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StageQueryRequest
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.StudioBotComposeFlags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.bot.verified.LocalVerifiedResponseHandler
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.deprecation.DeprecationPolicy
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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.decodeToImageBitmap
import kotlin.coroutines.CoroutineContext
import kotlin.math.max

/**
 * Implementation of [ComposeTimelineController] using the [BotModel] as the backend.
 */
@VisibleForTesting
internal open class ComposeTimelineControllerImpl(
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
  /** CoroutineContext that should be used to run on the EDT.
      Any region running in this context cannot perform slow operations. */
  private val edtDispatcher: CoroutineContext,
  private val defaultDispatcher: CoroutineDispatcher,
  /** CoroutineDispatcher that's suitable to do IO operations. */
  private val ioDispatcher: CoroutineDispatcher,
  override val studioBotFlags: StudioBotFlags,
  private val settingsNotificationService: StudioBotSettingsNotificationService,
  private val brandingProvider: ProductBrandingProvider,
  private val modelProviderFlow: StateFlow<ModelProvider?>,
  private val verifiedResponseHandler: VerifiedResponseHandler,
  private val conversationFlow: MutableSharedFlow<SmlConversation>,
  private val historyManager: HistoryManager,
  override val responseMode: ResponseMode,
  /** Provides the code that updates a chunk action for a project. */
  private val getUpdateChunkActionRunnable: (Project, ChunkAction) -> () -> Unit =
    { project, action -> { action.update(project) } },
  actionsRegistryScope: CoroutineScope? = null,
) : ComposeTimelineController, Disposable {
  private val logger = Logger.getInstance(ComposeTimelineControllerImpl::class.java)

  // Maximum number of query characters written into log messages; a 1000-character query is logged
  // as its first 250 characters through take.
  private val queryLimitForLogging = 250

  // Builds the controller from application and project services with the real EDT, Default and IO
  // dispatchers. Chunk actions go into a concurrent key set, because they are added and removed
  // from UI calls and iterated from the auth-refresh coroutine. The conversation flow has no
  // replay and an extra buffer of two, so an emitter can push up to two events past slow
  // subscribers without suspending. actionsRegistryScope is left null here, so the action refresh
  // runs in this controller's own scope.
  constructor(
    project: Project,
    responseMode: ResponseMode,
  ) : this(
    project,
    botModel = service<BotModel>(),
    toolWindowService = project.service<BotToolWindowService>(),
    queryAttachmentPreparer = OptimizingQueryAttachmentPreparer(),
    actionRegistry = ConcurrentHashMap.newKeySet<ChunkAction>(),
    conversationCollector = SmlConversationCollector({ System.currentTimeMillis() }),
    commandInterpreter = CommandInterpreter.getInstance(),
    appSettings = service<StudioBotAppSettings>(),
    authenticator = Authenticator.current(),
    composeFlags = StudioBotComposeFlags.getInstance(),
    edtDispatcher = Dispatchers.EDT,
    defaultDispatcher = Dispatchers.Default,
    ioDispatcher = Dispatchers.IO,
    studioBotFlags = StudioBotFlags.getInstance(),
    settingsNotificationService = StudioBotSettingsNotificationService.getInstance(),
    brandingProvider = ProductBrandingProvider.getInstance(),
    modelProviderFlow = service<ActiveModelProvider>().modelProvider,
    verifiedResponseHandler = LocalVerifiedResponseHandler(project),
    conversationFlow = MutableSharedFlow(extraBufferCapacity = 2),
    historyManager = service<HistoryManager>(),
    responseMode = responseMode,
  )

  // The scope uses a SupervisorJob
  private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(javaClass.simpleName))

  // The drawer controller receives the controller scope, so any work it launches there is
  // cancelled by scope.cancel in dispose; it is also registered as a child disposable in init.
  override val contextDrawerController = ContextDrawerController(project, scope)

  // Starts as Initializing. It leaves that state either in loadHistoryThenListenToBotModelEvents,
  // becoming LoadingHistory or Content, or in onNewMessage when the first message arrives.
  private val _timelineState = MutableStateFlow<TimelineState>(TimelineState.Initializing)
  override val timelineState: StateFlow<TimelineState> = _timelineState.asStateFlow()

  // Shares the controller scope and dispatchers. Its query history is set only once the timeline
  // reaches Content, and it is emptied in onClearHistory.
  override val queryBoxController = QueryBoxController.create(project, scope, edtDispatcher, defaultDispatcher)

  override val canClearHistory: Boolean
    get() {
      // Clearing is refused while a response is still being collected, whatever the timeline state
      // is. Otherwise only Content with WithMessages allows it; Initializing, LoadingHistory and
      // an Empty history all give false.
      if (conversationCollector.isBusyReceiving().value) return false

      // Having any messages means we can clear the history.
      return when (val state = _timelineState.value) {
        is TimelineState.Content -> when (state.historyState) {
          is TimelineHistoryState.WithMessages -> true
          else -> false
        }

        else -> false
      }
    }

  /** The state of the model issues */
  private val _modelIssueState = MutableStateFlow<ModelIssue>(ModelIssue.None)
  // Mirrors the issues flow of whichever model provider is active; the collector for it is
  // replaced in init each time the provider changes.
  override val modelIssueState: StateFlow<ModelIssue> = _modelIssueState.asStateFlow()

  // The banner is chosen once, at construction: a SUPPORTED status gives None, and any other
  // status gives Shown. Nothing in this class re-reads the deprecation policy afterwards.
  private val _deprecatedBannerState = kotlinx.coroutines.flow.MutableStateFlow<DeprecatedBannerState>(
    if (GeminiApiStatusProvider.getInstance().getCurrentDeprecationPolicy().status == DeprecationPolicy.DeprecationStatus.SUPPORTED)
      DeprecatedBannerState.None
    else DeprecatedBannerState.Shown()
  )
  override val deprecatedBannerState = _deprecatedBannerState.asStateFlow()

  override fun dismissDeprecated() {
    // Sets the dismissed holder inside Shown and returns the same instance, so the StateFlow value
    // itself does not change and observers have to watch dismissed directly. A None banner is left
    // untouched.
    _deprecatedBannerState.update { current ->
      when (current) {
        is DeprecatedBannerState.Shown -> { current.dismissed.value = true }
        else -> {}
      }
      current
    }
  }

  /** Holds the currently active job, if any, for a user query. This is used for UI blocking and cancellation.
   *  NOTE: If cancelled, it should be set to `null` manually (see [cancelQueryJob]). */
  private var queryJob = AtomicReference<Job?>(null)

  /** The minimum duration for which a tool's status message will be displayed before the
   * "running" status message is restored. */
  private val minToolCallStatusDurationMillis: Int = 2000
  /** The time the last tool was called. This is in milliseconds (System clock) */
  private var timeOfLastToolCallMs: Long? = null

  // Idle when no query runs, Running while a submitted job is active, Stopping after
  // cancelQueryJob. It returns to Idle through the completion handler installed in
  // updateQueryStateOnSubmittedQuery.
  private val _cancellableQueryState = MutableStateFlow<CancellableQueryState>(CancellableQueryState.Idle)
  override val cancellableQueryState: StateFlow<CancellableQueryState> = _cancellableQueryState.asStateFlow()

  // Starts enabled only in Agent mode with the flag on; after that it changes only through
  // setIsAutoScrollEnabled.
  private val _isAutoScrollEnabled = MutableStateFlow(responseMode == ResponseMode.Agent && StudioBotFlags.getInstance().isAutoScrollButtonEnabled)
  override val isAutoScrollEnabled: StateFlow<Boolean> = _isAutoScrollEnabled.asStateFlow()

  // The Running message shown when no tool or thought status applies; tool statuses are reset back
  // to it.
  private val defaultRunningQueryStateMessage = SmlBundle.message("sml.studiobot.timeline.queryState.isRunning")

  // Kept so dispose can cancel it; this job loads history and then collects conversationFlow for
  // as long as it lives.
  private val conversationCollectionJob: Job
  // Kept so dispose can cancel the collector of clear-history requests.
  private val historyClearHandlerJob: Job

  // Null only in type; the init block always assigns it, sometimes in a scope supplied by the
  // caller.
  @VisibleForTesting
  val refreshActionsJob: Job?

  private var issuesJob: Job? = null

  // Handle of the chunk-to-status pipeline, cancelled in dispose.
  private var queryStateJob: Job? = null

  init {
    // Each message the collector produces is folded into the timeline state by onNewMessage,
    // whether it comes from history replay or from a live event.
    conversationCollector.newMessagesFlow
      .onEach {
        onNewMessage(it)
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // Mirrors the collector's busy flag into Content.isBusyReceiving. Both external query paths
    // read that field to refuse new queries while a response is still arriving.
    conversationCollector.isBusyReceiving()
      .onEach {
        onCollectorBusyChange(it)
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // Nulls are dropped, and a request is skipped when its id equals the id of the request just
    // before it. A re-emitted request therefore runs once, while requests with ids a, b, a all
    // run.
    toolWindowService.sendQueryRequests.filterNotNull()
      .distinctUntilChangedBy { it.id }
      .onEach {
        submitExternalQuery(it.prompt, it.displayText, it.config, it.isMarkdown)
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // Deduplicates by query text against the previous request only: sending "x" and then "x" again
    // runs the query once, while "x", "y", "x" runs all three.
    toolWindowService.sendUserQueryRequest.filterNotNull()
      .distinctUntilChangedBy { it.query }
      .onEach {
        sendConfiguredChatQuery(
          query = it.query,
          config = it.config,
        )
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // Agent requests are collected only in Agent mode; runAgent also returns early in Chat mode.
    if (responseMode == ResponseMode.Agent) {
      scope.launch(defaultDispatcher) {
        toolWindowService.runAgentRequests
          .collect { request ->
            runAgent(request.agent, request.displayText, request.attachments)
          }
      }
    }

    // Runs on the IO dispatcher because history is read from storage. The job does not finish
    // after loading, since it then collects conversationFlow until it is cancelled.
    conversationCollectionJob = scope.launch(ioDispatcher) {
      loadHistoryThenListenToBotModelEvents()
    }

    // Each non-null request first clears the persisted history for this mode. onClearHistory then
    // applies its own canClearHistory check before it resets the in-memory timeline and the query
    // box.
    historyClearHandlerJob = scope.launch {
      toolWindowService.clearHistoryRequests
        .filter { it != null }
        .onEach {
          historyManager.clearHistory(responseMode)
          onClearHistory()
        }.collect()
    }

    // flowOn applies to the operators above it, so onStageQueryRequest runs on the EDT, where it
    // writes the query box text and attachments.
    toolWindowService.stageQueryRequests
      .onEach(::onStageQueryRequest)
      .flowOn(edtDispatcher)
      .launchIn(scope)

    // Each auth-state emission re-runs update for every registered chunk action. Because a
    // StateFlow delivers its current value first, this also runs once at start. A caller-supplied
    // scope keeps this job out of the controller scope, but dispose still cancels it.
    refreshActionsJob = (actionsRegistryScope ?: scope).launch {
      authenticator.authenticationState.collect {
        actionRegistry.forEach { action -> getUpdateChunkActionRunnable(project, action).invoke() }
      }
    }

    // Auth changes matter only to the Empty history state, which shows auth-dependent content; all
    // other states pass through unchanged.
    authenticator.authenticationState
      .onEach {
        updateCurrentStateWithAuth(it)
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // Settings notifications reload the saved query history into the query box; updateQueryHistory
    // does nothing unless the timeline is in Content.
    settingsNotificationService.notificationsFlow(this)
      .onEach {
        updateQueryHistory()
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // Switching providers cancels the previous issues collection before starting the new one, so
    // only one provider writes _modelIssueState at a time. A null provider leaves no collector,
    // and the last issue value stays in place.
    modelProviderFlow
      .onEach { provider ->
        issuesJob?.cancel()
        issuesJob = provider?.issues
          ?.onEach { _modelIssueState.value = it }
          ?.launchIn(scope)
      }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // mapLatest cancels the handling of the previous chunk when a new one arrives. A later chunk
    // therefore interrupts a pending delay in the tool-response branch of
    // updateQueryStateOnNewResponseChunk.
    queryStateJob = conversationFlow
      .filterIsInstance<SmlConversation.ResponseChunk>()
      .mapLatest { updateQueryStateOnNewResponseChunk(it) }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // Makes the context drawer a child disposable of this controller.
    Disposer.register(this, contextDrawerController)
  }

  // For tests: reports whether the controller scope has been cancelled, for example by dispose.
  @VisibleForTesting
  fun isScopeActive(): Boolean = scope.isActive

  // For tests: stays true while history loading or live event collection is running.
  @VisibleForTesting
  fun isCollectingConversations(): Boolean = conversationCollectionJob.isActive

  // Non-empty history is replayed through the same collector that handles live events, so restored
  // messages are built the same way. Messages arriving during replay pile up in the LoadingHistory
  // state, and that state is switched to Content once the replay has been handed over. Empty
  // history goes straight to the Empty content state. In both cases the function then suspends
  // collecting conversationFlow.
  private suspend fun loadHistoryThenListenToBotModelEvents() {
    val history: List<SmlConversation> = historyManager.getHistory(responseMode)
    if (history.isNotEmpty()) {
      logger.info("Loading conversation history (${history.size} events)...")
      // Starts with an empty WithMessages list; onNewMessage appends the replayed messages into it
      // as the collector emits them.
      val loadingState = TimelineState.LoadingHistory(
        TimelineHistoryState.WithMessages(
          messages = persistentListOf()
        )
      )
      _timelineState.value = loadingState

      val provider = ProjectProvider.wrap(project)
      history.forEach {
        logger.debug("Received history event: $it")
        conversationCollector.onConversationEvent(it, provider)
      }

      // Reads the messages collected so far. If the state is no longer LoadingHistory, it falls
      // back to the initial loading state's list, which is empty.
      val replayedMessages = (_timelineState.value as? TimelineState.LoadingHistory)?.historyState?.messages
        ?: loadingState.historyState.messages
      // onRestoredFromHistory runs on the EDT for each replayed message, without waiting before
      // the state switches to Content below.
      scope.launch(edtDispatcher) {
        replayedMessages.forEach { message ->
          message.onRestoredFromHistory()
        }
      }

      // Done loading history! We can move to displaying messages.
      // Some message may have been collected earlier and are in this state already.
      _timelineState.update { state ->
        if (state is TimelineState.LoadingHistory) {
          // A side effect inside update: MutableStateFlow.update can run its lambda again under
          // contention, so setHistory may be called more than once.
          queryBoxController.setHistory(appSettings.queryHistory)
          TimelineState.Content(
            historyState = state.historyState
          )
        } else {
          // Reached when something else has already moved the state away from LoadingHistory; that
          // state is kept unchanged.
          logger.warn("State should be LoadingHistory but is ${state}")
          state
        }
      }
    }
    else {
      logger.info("History is empty, showing empty state")
      // The empty state shows the current auth state and mode-specific branding text, such as the
      // greeting and sample queries.
      _timelineState.value = TimelineState.Content(
        TimelineHistoryState.Empty(
          authenticator.authenticationState.value,
          brandingProvider.greetingSecondLine(responseMode),
          brandingProvider.sampleQueries(responseMode),
          brandingProvider.bringYourOwnKeyMessage,
          brandingProvider.chatWelcomeInformation
        ),
      )
    }

    logger.info("Done loading conversation history. Listening for incoming model events...")
    // A shared flow never completes, so this collect suspends until the job is cancelled. Each
    // event is passed along with a freshly wrapped project provider.
    conversationFlow.collect { event ->
      logger.debug("Received model event: $event")
      conversationCollector.onConversationEvent(event, ProjectProvider.wrap(project))
    }
  }

  // Folds one message into the state. Initializing or an Empty Content becomes Content with a
  // one-element list. WithMessages appends to its list. LoadingHistory parks the message in its
  // own list.
  private fun onNewMessage(message: ComposeMessage) {
    logger.debug("Received new message: ${message.id}")
    _timelineState.update { state ->
      val newState = when (state) {
        is TimelineState.Initializing -> {
          // First message received - we can now move away from the Intro panel
          logger.info("First message #${message.id} received, moving to showing timeline messages (was: $state)")
          val newMessages = persistentListOf<ComposeMessage>(message)

          // The query box history is filled the first time Content is reached through a message
          // rather than through history loading.
          queryBoxController.setHistory(appSettings.queryHistory)

          TimelineState.Content(
            historyState = TimelineHistoryState.WithMessages(
              messages = newMessages,
            ),
            isBusyReceiving = false,
          )
        }

        is TimelineState.Content -> when (val history = state.historyState) {
          is TimelineHistoryState.Empty -> {
            // First message received - we can now move away from the Intro panel
            logger.info("First message #${message.id} received, moving to showing timeline messages (was: $state)")
            val newMessages = persistentListOf<ComposeMessage>(message)

            queryBoxController.setHistory(appSettings.queryHistory)

            TimelineState.Content(
              historyState = TimelineHistoryState.WithMessages(
                messages = newMessages,
              ),
              isBusyReceiving = state.isBusyReceiving, // carry over
            )
          }

          is TimelineHistoryState.WithMessages -> {
            // Persistent lists return a new list on add, so the copied state carries a new list
            // instance while the old state stays intact.
            state.copy(
              historyState = history.copy(
                messages = history.messages.add(message)
              )
            )
          }
        }

        is TimelineState.LoadingHistory -> {
          // Messages received while loading history are parked in the loading history state,
          // they are moved to the Content state once the history is loaded.
          state.copy(
            historyState = state.historyState.copy(
              messages = state.historyState.messages.add(message)
            )
          )
        }
      }
      // Every branch above should end with WithMessages; this check only logs when that does not
      // hold.
      if (newState is TimelineState.Content && newState.historyState !is TimelineHistoryState.WithMessages) {
        logger.warn("Unexpected history state, should be ${TimelineHistoryState.WithMessages::class.java.simpleName} but is ${newState.historyState::class.java.simpleName}")
      }
      newState
    }
  }

  // Busy changes are applied only in Content. They are silently dropped during LoadingHistory, and
  // in any other state they are dropped with a warning.
  private fun onCollectorBusyChange(busy: Boolean) {
    _timelineState.update { state ->
      when (state) {
        is TimelineState.Content -> {
          logger.info("Collector busy state changed to ${if (busy) "busy" else "idle"}")
          state.copy(isBusyReceiving = busy)
        }

        is TimelineState.LoadingHistory -> {
          state
        }

        else -> {
          logger.warn("Collector busy state changed, but can't be applied to state: ${state::class.java.simpleName}")
          state
        }
      }
    }
  }

  // Resets the query box history, the user attachments and the saved query history. It then shows
  // the Empty state with animateAppearance false, so the intro panel appears without its entry
  // animation.
  private fun onClearHistory() {
    if (!canClearHistory) {
      logger.warn("Can't clear history right now (receiving response: ${conversationCollector.isBusyReceiving().value}, state: ${_timelineState.value::class.java.simpleName})")
      return
    }

    logger.info("Clearing history...")

    queryBoxController.setHistory(emptyList())

    contextDrawerController.clearUserAttachments()
    appSettings.clearQueryHistory()
    _timelineState.value = TimelineState.Content(
      historyState = TimelineHistoryState.Empty(
        authenticator.authenticationState.value,
        brandingProvider.greetingSecondLine(responseMode),
        brandingProvider.sampleQueries(responseMode),
        brandingProvider.bringYourOwnKeyMessage,
        brandingProvider.chatWelcomeInformation
      ),
      animateAppearance = false,
    )
  }

  // Replaces every occurrence of each reference's display text with "@" plus its prompt string and
  // a trailing space. For example, "explain Main.kt please" with reference text "Main.kt" and
  // prompt string "P" becomes "explain @P  please", with two spaces. References are applied in
  // list order.
  private fun String.formatReferencesForPrompt(references: List<QueryBoxState.InlineReference>): String {
    var newString = this
    for (reference in references) {
      newString = newString.replace(reference.text, "@${reference.referencedItem.promptString} ")
    }
    return newString
  }

  override fun submitUserQuery(
    state: TimelineState.Content,
    modelProvider: ModelProvider,
  ) {
    // All query box values are read before clearQueryBox runs, because clearing would empty the
    // text and image attachments.
    val references = queryBoxController.queryBoxState.inlineReferences.toList()
    // The model receives the text with references rewritten, while displayText keeps the user's
    // original wording for the timeline.
    val prompt = queryBoxController.queryBoxState.textFieldState.text.toString().formatReferencesForPrompt(references)
    val displayText = queryBoxController.queryBoxState.textFieldState.text.toString()
    val imageAttachments = queryBoxController.queryBoxState.imageAttachments.toList()
    // Other attachments are captured here too, but clearQueryBox clears only the text field and
    // the image attachments.
    val otherAttachments = queryBoxController.queryBoxState.otherAttachments.toList()
    // Clear the query box text field and pill box *before* sending the query.
    clearQueryBox()

    // Execute a query on the model
    val finalQueryText = displayText.trimEnd(' ', '\n')
    logger.debug(
      "Trying to process user query as local command...",
    )
    // The history entry uses the trimmed text, so "hello \n" is saved as "hello". The query box
    // history is refreshed only after the conversation call returns.
    val queryJob = scope.launch {
      appSettings.saveQueryInHistory(finalQueryText, references)
      botModel.converseAndPersist(
        queryText = prompt,
        project = project,
        contextDrawerState = contextDrawerController.state,
        modelProvider = modelProvider,
        verifiedResponseHandler = verifiedResponseHandler,
        textFromQueryBox = displayText,
        imageAttachments = imageAttachments,
        otherAttachments = otherAttachments,
        config = null,
        flow = conversationFlow,
        buffer = historyManager.getBuffer(responseMode),
        mode = responseMode
      )
      updateQueryHistory()
    }
    // Registers the job so the UI shows Running and can cancel it.
    updateQueryStateOnSubmittedQuery(queryJob)
  }

  // Resets the text field and removes image attachments; inline references are not cleared here
  // directly.
  private fun clearQueryBox() {
    logger.debug("Clearing query box state")
    queryBoxController.resetTextField()
    queryBoxController.queryBoxState.imageAttachments.clear()
  }

  // Outside Content, the query box history is left unchanged; it is set later when the state
  // reaches Content.
  private fun updateQueryHistory() {
    if (_timelineState.value is TimelineState.Content) {
      queryBoxController.setHistory(appSettings.queryHistory)
    }
  }

  // Fills the query box only in Content. update is used just to read the state, and it always
  // returns the state unchanged. Image attachments from the request are added only when attachment
  // support is enabled, and unsupported mime types are dropped.
  private fun onStageQueryRequest(request: StageQueryRequest) {
    _timelineState.update { state ->
      when (state) {
        is TimelineState.Content -> {
          queryBoxController.setQuery(request.query)
          if (StudioBotFlags.getInstance().isAttachmentSupportEnabled) {
            val imageAttachments = extractSupportedImageAttachments(request.attachments)
            queryBoxController.queryBoxState.imageAttachments.addAll(imageAttachments)
          }
        }

        else -> {
          logger.warn("Ignoring stage query request as state is ${state::class.java.simpleName}")
        }
      }
      state
    }
  }

  // Refuses to run unless the state is Content, no response is being received and a model provider
  // exists. Only the display text goes to the saved history, and the conversation always runs in
  // Chat mode, whatever this controller's responseMode is.
  override fun submitExternalQuery(prompt: Prompt, displayText: String, config: GenerationConfig?, isMarkdown: Boolean) {
    val currentState = _timelineState.value
    if (currentState !is TimelineState.Content) {
      logger.error(
        "Can't send query while the state is ${currentState::class.java.simpleName}\n" +
          "Query: ${
            displayText.take(queryLimitForLogging)
          }\n",
      )
      return
    }
    if (currentState.isBusyReceiving) {
      logger.warn(
        "Can't send query while state.isBusyReceiving=true\n" +
          "Query: ${
            displayText.take(queryLimitForLogging)
          }\n",
      )
      return
    }

    val modelProvider = modelProviderFlow.value
    if (modelProvider == null) {
      logger.error("Cannot submit external query without a model provider")
      return
    }

    // Joins all prompt message texts with newlines, for logging only: messages "A" and "B" give
    // "A\nB", which is logged as the raw query when it differs from displayText.
    val fullQueryText = prompt.messages.joinToString("\n") { it.text }
    logger.debug(
      buildString {
        appendLine("Received send external query request:")
        append(displayText.take(queryLimitForLogging))
        if (fullQueryText != displayText) {
          appendLine()
          appendLine("Raw query:")
          append(fullQueryText)
        }
      },
    )

    // We don't attach context items, so just the query string is saved.
    appSettings.saveQueryInHistory(displayText, emptyList())

    // The prompt is sent as built, without the context drawer state; the query box history is
    // refreshed after the call returns.
    val job = scope.launch {
      botModel.converseAndPersistPrompt(
        prompt,
        project,
        modelProvider,
        verifiedResponseHandler,
        displayText,
        config,
        isMarkdown,
        conversationFlow,
        historyManager.getBuffer(responseMode),
        ResponseMode.Chat
      )
      updateQueryHistory()
    }

    updateQueryStateOnSubmittedQuery(job)
  }

  // Applies the same Content, busy and provider checks as submitExternalQuery. The plain query
  // text is used both as the prompt and as the displayed text, and the context drawer state is
  // passed along.
  override fun sendConfiguredChatQuery(query: String, config: GenerationConfig?) {
    val currentState = _timelineState.value
    if (currentState !is TimelineState.Content) {
      logger.error(
        "Can't send external user query while the state is ${currentState::class.java.simpleName}\n" +
          "Query: ${query.take(queryLimitForLogging)}\n",
      )
      return
    }
    if (currentState.isBusyReceiving) {
      logger.warn(
        "Can't send external user query while state.isBusyReceiving=true\n" +
          "Query: ${query.take(queryLimitForLogging)}\n",
      )
      return
    }

    val modelProvider = modelProviderFlow.value
    if (modelProvider == null) {
      logger.error("Cannot submit external query without a model provider")
      return
    }

    logger.debug(
      buildString {
        appendLine("Received send external user query request:")
        append(query.take(queryLimitForLogging))
      },
    )

    // We don't attach context items, so just the query string is saved.
    appSettings.saveQueryInHistory(query, emptyList())

    val job = scope.launch {
      botModel.converseAndPersist(
        queryText = query,
        project = project,
        contextDrawerState = contextDrawerController.state,
        modelProvider = modelProvider,
        verifiedResponseHandler = verifiedResponseHandler,
        textFromQueryBox = query,
        config = config,
        flow = conversationFlow,
        buffer = historyManager.getBuffer(responseMode),
        mode = ResponseMode.Chat
      )
      updateQueryHistory()
    }

    updateQueryStateOnSubmittedQuery(job)
  }

  // Does nothing in Chat mode. Only the state type and the provider are checked here; the busy
  // flag is not.
  override fun runAgent(
    agent: Agent,
    displayText: String,
    attachments: List<Blob>,
  ) {
    if (responseMode == ResponseMode.Chat) {
      return
    }
    val currentState = _timelineState.value
    if (currentState !is TimelineState.Content) {
      logger.error(
        "Can't run agent while the state is ${currentState::class.java.simpleName}\n" +
          "Agent: ${agent::class.java.simpleName}\n",
      )
      return
    }

    val modelProvider = modelProviderFlow.value
    if (modelProvider == null) {
      logger.error("Cannot run agent without a model provider")
      return
    }

    // Images are decoded on the calling thread before the job is launched.
    val imageAttachments = extractSupportedImageAttachments(attachments)
    // Run the agent
    val job = scope.launch {
      botModel.runAgent(
        agent,
        project,
        modelProvider,
        displayText,
        imageAttachments,
        conversationFlow,
        historyManager.getBuffer(responseMode)
      )
    }
    updateQueryStateOnSubmittedQuery(job)
  }

  // Keeps only blobs whose mime type is a supported image type and decodes each into a loaded
  // painter. The name comes from the byte array's hashCode, which on the JVM is identity-based, so
  // two arrays with equal bytes get different names.
  @OptIn(ExperimentalResourceApi::class)
  private fun extractSupportedImageAttachments(attachments: List<Blob>): List<Attachment.InMemoryImage> =
    attachments
      .filter { ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(it.mimeType) }
      .map { blob ->
        val imageBytes = blob.data
        Attachment.InMemoryImage(
          name = imageBytes.hashCode().toString(),
          icon = null,
          mimeType = blob.mimeType,
          painterState =
            mutableStateOf(
              LoadablePainter.Loaded(
                BitmapPainter(imageBytes.decodeToImageBitmap()),
                imageBytes,
              ),
            ),
        )
      }

  // Only Content states are rewritten; Initializing and LoadingHistory keep their value until they
  // reach Content.
  private fun updateCurrentStateWithAuth(authState: Authenticator.AuthState) {
    _timelineState.update { state ->
      when (state) {
        is TimelineState.Content -> state.copy(
          historyState = state.historyState.updateWithAuth(authState),
        )

        TimelineState.Initializing -> state
        is TimelineState.LoadingHistory -> state
      }
    }
  }

  // Only the Empty history stores an auth state; WithMessages is returned as is.
  private fun TimelineHistoryState.updateWithAuth(
    authState: Authenticator.AuthState,
  ): TimelineHistoryState {
    return when (this) {
      is TimelineHistoryState.Empty -> copy(
        authState = authState,
      )

      is TimelineHistoryState.WithMessages -> this
    }
  }

  // The chooser is restricted to supported image extensions, and a cancelled dialog yields null,
  // which ends the call.
  override fun attachFile(state: TimelineState.Content) {
    val fileChooserDescriptor = getImageFileChooserDescriptor(
      ImageAttachment.SupportedImageTypes.extensions,
    )
    val attachment = FileChooser.chooseFile(fileChooserDescriptor, project, null)
    if (attachment == null) return

    // Images are limited to 25 MB
    if (attachment.length > 26214400L) {
      // 26214400 bytes is 25 × 1024 × 1024, matching the 25 passed to the message. The check is
      // strictly greater, so a file of exactly that size is accepted.
      Messages.showErrorDialog(
        project,
        SmlBundle.message("sml.studiobot.timeline.attachmentSizeLimit.dialog.description", 25),
        SmlBundle.message("sml.studiobot.timeline.attachmentSizeLimit.dialog.title"),
      )
      return
    }

    // attachImage suspends, so it runs in the controller scope instead of the calling thread.
    scope.launch {
      queryBoxController.attachImage(attachment)
    }
  }

  // Converts a QueryReference to an Attachment if it is supported, otherwise null
  @OptIn(ExperimentalResourceApi::class)
  private suspend fun QueryReference.toAttachmentOrNull(): Attachment? =
    when (this) {
      is RemoteContextReference -> {
        // Remote references become removable remote attachments that copy the reference's id,
        // names, icon and metadata.
        Attachment.RemoteContextAttachment(
          name = id,
          canRemove = true,
          displayName = displayName,
          detailedName = detailedName,
          icon = icon,
          metadata = metadata,
        )
      }
      is ContextReference -> {
        // Local references are mapped by category: files become text or image attachments, folders
        // become a folder with its text files, and every other category gives null.
        when (category) {
          QueryReference.Category.FILES -> {
            val mimeTypeCheckingResult = mimeType
            // A file whose mime type is unknown yields no attachment.
            if (mimeTypeCheckingResult != null) {

              if (isText(mimeTypeCheckingResult)) {
                Attachment.TextFile(
                  path = file.toNioPath(),
                  canRemove = true,
                  name = detailedName,
                  moduleName = moduleName,
                  icon = icon,
                )
              } else if (ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(mimeTypeCheckingResult)) {
                // The image bytes are read and decoded on the IO dispatcher; a decode failure
                // yields null rather than an exception.
                try {
                  // decodeToImageBitmap could throw an IllegalArgumentException,
                  // in which case the image is omitted
                  val painter = withContext(ioDispatcher) {
                    file.contentsToByteArray().let {
                      LoadablePainter.Loaded(BitmapPainter(image = it.decodeToImageBitmap()), it)
                    }
                  }
                  Attachment.Image(
                    path = file.toNioPath(),
                    painterState = mutableStateOf(painter),
                  )
                } catch (e: IllegalArgumentException) {
                  null
                }
              } else null
            } else null
          }
          QueryReference.Category.FOLDERS -> {
            // The cast assumes that folder references carry a PsiDirectory; its text files are
            // collected by getTextFileAttachmentsForFolder.
            Attachment.Folder(
              path = file.toNioPath(),
              canRemove = true,
              name = detailedName,
              moduleName = moduleName,
              icon = icon,
              textFiles = getTextFileAttachmentsForFolder((psiItem as PsiDirectory), module),
            )
          }
          else -> null
        }
      }
      else -> null
    }

  // Lists files under the folder up to the configured cap, wraps each one as a FILES reference and
  // maps it through toAttachmentOrNull. Only text files are kept, so images and unknown types
  // inside a folder are dropped.
  private suspend fun getTextFileAttachmentsForFolder(
    folder: PsiDirectory,
    module: Module,
  ): List<Attachment.TextFile> {
    val folderContextMaxIncludedFiles =
      StudioBotFlags.getInstance().folderContextMaxIncludedFiles().toInt()
    // Get all files within a folder and convert them to ContextReferences
    // We reuse the bulk of the work needed here by calling toAttachmentOrNull()
    // on each ContextReference to filter out any folder context items that
    // are unsupported for passing to the model.
    var folderDescendentFilesAsAttachments: List<Attachment.TextFile> =
      runReadAction {
        // PSI traversal and icon lookup need read access, so the file list and references are
        // built inside a read action; the suspending mapping runs after it.
        getAllFiles(folder, folderContextMaxIncludedFiles).map {
          ContextReference(
            QueryReference.Category.FILES,
            it,
            module,
            getIconInfoOrNull(it),
          )
        }
      }
        .mapNotNull { it.toAttachmentOrNull() }
        .filterIsInstance<Attachment.TextFile>()
    return folderDescendentFilesAsAttachments
  }

  // Walks the tree depth first: each directory adds all its files before visiting its
  // subdirectories. A directory is skipped, and a metric logged, when it is entered with the count
  // already at the cap. With a cap of 3, a root holding 2 files and two subfolders of 2 files each
  // collects 4, skips the second subfolder and logs once; take then returns 3.
  private fun getAllFiles(folder: PsiDirectory, maxIncludedFiles: Int): List<PsiFile> {
    val allFiles = mutableListOf<PsiFile>()

    fun processDirectory(dir: PsiDirectory) {
      if (allFiles.size >= maxIncludedFiles) {
        MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.FolderContextEvent(maxIncludedFiles))
        return
      }
      for (file in dir.files) {
        allFiles.add(file)
      }
      for (subdir in dir.subdirectories) {
        processDirectory(subdir)
      }
    }

    processDirectory(folder)
    return allFiles.take(maxIncludedFiles)
  }

  // Turns off animateAppearance once the animation finishes. While the debug flag is set, the flag
  // stays on so the animation keeps replaying.
  override fun appearanceAnimationCompleted() {
    _timelineState.update { state ->
      when (state) {
        is TimelineState.Content -> {
          if (state.animateAppearance && !composeFlags.isDebugTimelineAnimatedAppearance) {
            logger.info("Appearance animation completed")
            state.copy(
              animateAppearance = false,
            )
          }
          else {
            logger.warn("Ignoring appearance animation completed callback (already done)")
            state
          }
        }

        else -> {
          logger.error("The content transition was completed while still loading")
          state
        }
      }
    }
  }

  // Registered actions are refreshed on each auth-state change by refreshActionsJob.
  override fun registerChunkActions(actions: List<ChunkAction>) {
    actionRegistry.addAll(actions)
  }

  override fun unregisterChunkActions(actions: List<ChunkAction>) {
    actionRegistry.removeAll(actions)
  }

  override fun setIsAutoScrollEnabled(enabled: Boolean) {
    _isAutoScrollEnabled.value = enabled
  }

  // Leaves the state alone unless it holds messages. Otherwise it drops every message whose
  // conversationGroupId matches, clears the persisted history when nothing is left, and then
  // removes the conversation from the persisted buffer as well.
  override fun deleteConversation(conversationId: String) {
    val currentState = timelineState.value
    if (currentState !is TimelineState.Content || currentState.historyState !is TimelineHistoryState.WithMessages) return
    _timelineState.update { state ->
      if (state !is TimelineState.Content) return@update state
      val newMessages = (state.historyState as? TimelineHistoryState.WithMessages)
        ?.messages
        ?.removeAll { it.conversationGroupId == conversationId }
        ?: return@update state
      // Clearing from inside the update lambda can repeat if update retries under contention.
      if (newMessages.isEmpty()) {
        // No messages left, so also wipe the persisted history.
        historyManager.clearHistory(responseMode)
      }
      state.copy(historyState = (state.historyState as TimelineHistoryState.WithMessages).copy(newMessages))
    }

    // Also remove the conversation from the persisted history.
    historyManager
      .getBuffer(responseMode)
      .deleteConversation(conversationId)
  }

  // getAndSet(null) hands the job to only one caller, so repeated stop clicks cancel at most once.
  // The state shows Stopping until the job's completion handler sets Idle.
  @VisibleForTesting
  internal fun cancelQueryJob() {
    queryJob.getAndSet(null)?.let { jobToCancel ->
      // Use our custom exception as a cause
      jobToCancel.cancel(UserQueryCancellationException("User cancelled query"))
      _cancellableQueryState.update { oldState ->
        if (oldState is CancellableQueryState.Idle) {
          logger.warn("Attempted to update queryState after cancellation, but it was Idle instead of Running.")
          CancellableQueryState.Idle
        }
        else {
          CancellableQueryState.Stopping(SmlBundle.message("sml.studiobot.timeline.queryState.isStopping"))
        }
      }
    }
  }

  // The job is stored before Running is published, so the stop callback can find it. If the job
  // has already finished, invokeOnCompletion runs the handler at once and the state returns
  // straight to Idle.
  private fun updateQueryStateOnSubmittedQuery(queryJob: Job) {
    this.queryJob.set(queryJob)
    _cancellableQueryState.value = CancellableQueryState.Running(defaultRunningQueryStateMessage) {
      cancelQueryJob()
    }
    // As long as our job isn't cancelled or complete, we will assume we're still sending a query.
    queryJob.invokeOnCompletion {
      // Runs whether the job completes, fails or is cancelled, resetting both the state and the
      // stored job.
      _cancellableQueryState.value = CancellableQueryState.Idle
      this.queryJob.set(null)
    }
  }

  // Gradually adds/changes query state to show details about the current response (tool calls etc.)
  // This only applies *while* a query is running, otherwise nothing happens.
  private suspend fun updateQueryStateOnNewResponseChunk(chunk: SmlConversation.ResponseChunk) {
    // Chunks change nothing unless a query is Running; Idle and Stopping are left as they are.
    if (_cancellableQueryState.value !is CancellableQueryState.Running) return
    when (chunk) {
      is SmlConversation.ToolCallChunk -> {
        updateQueryStateOnToolCall(chunk.tool, chunk.toolHandler)
        // The time is recorded after the status is set, and the next tool response uses it to keep
        // this status visible for at least the minimum duration.
        timeOfLastToolCallMs = System.currentTimeMillis()
      }

      is SmlConversation.ToolCallResponseChunk -> {
        // Tool status shows for a *minimum* duration, so we delay by whatever is left of it, if any.

        // On multi-call, clear the message only if the state wasn't set by a subsequent tool call
        val toolStatus = _cancellableQueryState.value as? CancellableQueryState.Running ?: return
        // Delays by whatever is left of the 2000 ms minimum: a call at 1000 and a response at 1500
        // wait 1500 ms, while a response at 3500 waits 0. With no recorded call, there is no
        // delay.
        val durationToDelayMs = timeOfLastToolCallMs?.let {
          max(0L, minToolCallStatusDurationMillis - (System.currentTimeMillis() - it))
        } ?: 0L
        delay(durationToDelayMs)
        // The message is reset only if the state still equals the snapshot taken before the delay,
        // so a status set by a later tool call in the meantime is kept.
        _cancellableQueryState.update {
          if (it == toolStatus) toolStatus.copy(defaultRunningQueryStateMessage) else it
        }
      }

      is SmlConversation.ToolCallWithResponseChunk, is SmlConversation.EndOfMessage -> {
        // The status message is left unchanged for these chunks.
      }

      is SmlConversation.ThoughtChunk -> {
        updateQueryStateOnThought(chunk)
      }
      else -> {
        // For any other state update, just reset the status for running, which clears out
        // any old tool-calling status.
        updateRunningQueryStateMessage(defaultRunningQueryStateMessage)
      }
    }
  }


  // A thought without a header shows the generic thinking message; one with a header shows the
  // template filled with that header.
  private fun updateQueryStateOnThought(chunk: SmlConversation.ThoughtChunk) {
    if (chunk.header == null) {
      updateRunningQueryStateMessage(SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.thinking.generic"))
    }
    else {
      updateRunningQueryStateMessage(SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.thinking.template", chunk.header))
    }
  }

  // Only file-edit handlers are watched. Their state flow is collected in the controller scope for
  // as long as it emits, with a waiting-for-approval message shown while a computed diff is not
  // yet applied, and a writing message otherwise. The messages land only while a query is Running.
  private suspend fun updateQueryStateOnToolStateChange(toolHandler: ToolHandler) {
    if (toolHandler is SingleFileEditHandler) {
      toolHandler.state.collect { state ->
        if (state is SingleFileEditHandlerState.DiffComputed && state.diffApplied == null) {
          updateRunningQueryStateMessage(SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.waitingForApproval"))
        }
        else {
          updateRunningQueryStateMessage(SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.writing"))
        }
      }
    }
  }

  // The tool's own status message is used first. Without one, a write tool starts a watcher of its
  // handler state and sets nothing now; search, read and analyze tools get fixed messages, and any
  // other tool leaves the status unchanged.
  private fun updateQueryStateOnToolCall(tool: Tool<*>, toolHandler: ToolHandler) {
    val toolStatus = tool.statusMessage
                     ?: if (tool is WriteFileTool) {
                       scope.launch { updateQueryStateOnToolStateChange(toolHandler) }
                       null
                     }
                     else when (tool) {
                       is FindFilesTool, is GrepTool, is ListFilesTool, is ResolveSymbolTool, is FindUsagesTool, is ListDeclarationsInDirectoryTool ->
                         SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.searching")
                       is ReadFileTool -> SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.reading")
                       is AnalyzeCurrentFileTool -> SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.analyzing")
                       else -> null
                     }
    toolStatus?.let {
      updateRunningQueryStateMessage(it)
    }
  }

  // Sets the text of the current running query state if it exists.
  private fun updateRunningQueryStateMessage(message: String) {
    _cancellableQueryState.update { oldState ->
      when (oldState) {
        is CancellableQueryState.Running -> oldState.copy(message)
        else -> oldState
      }
    }
  }

  // Tracked jobs are cancelled first, then the whole scope, which also stops the flow collectors
  // launched in init. Finally the attachment preparer, the collector and the context drawer are
  // disposed.
  override fun dispose() {
    conversationCollectionJob.cancel("Disposing")
    historyClearHandlerJob.cancel("Disposing")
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
