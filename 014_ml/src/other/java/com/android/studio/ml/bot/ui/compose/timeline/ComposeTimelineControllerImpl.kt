/*
 * Drives the state of a chat timeline by turning stored bot history, incoming conversation events
 * and tool-window requests into one TimelineState flow that the UI observes. On construction it
 * starts several collectors in one supervised scope: history replay followed by live bot events on
 * the IO dispatcher, new-message and busy-state updates from the conversation collector, external
 * send and stage requests, and history-clear notifications. The state moves from Initializing to
 * LoadingHistory or Content, and most handlers act only once Content is reached. User queries go
 * through the command interpreter first and reach the model or a local answer only when the
 * interpreter result asks for that. dispose cancels the jobs and the scope, then disposes the
 * attachment preparer and the collector.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.OptimizingQueryAttachmentPreparer
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.StageQueryRequest
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.commands.Environment
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.StudioBotComposeFlags
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.ImageUtil

import java.io.IOException
import java.nio.file.Path

import kotlin.coroutines.CoroutineContext
import kotlin.io.path.readBytes

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * All collaborators and dispatchers are passed in here; the secondary constructor that takes only
 * a Project resolves them from services and uses the EDT, Default and IO dispatchers.
 */
@VisibleForTesting
@StabilityInferred(parameters = 0)
internal class ComposeTimelineControllerImpl(
    override val project: Project,
    private val botModel: BotModel,
    private val toolWindowService: BotToolWindowService,
    private val queryAttachmentPreparer: QueryAttachmentPreparer,
    private val conversationCollector: ConversationCollector,
    private val commandInterpreter: CommandInterpreter,
    private val querySubmitter: QuerySubmitter,
    private val appSettings: StudioBotAppSettings,
    private val authenticator: Authenticator,
    private val flags: StudioBotComposeFlags,
    private val edtDispatcher: CoroutineContext,
    private val defaultDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
) : ComposeTimelineController, Disposable {

  // Visible for testing
  @VisibleForTesting
  internal val logger =
      Logger.getInstance(ComposeTimelineControllerImpl::class.java)

  /**
   * SupervisorJob keeps one failing collector or launched task from cancelling the others; every
   * coroutine the controller starts runs in this scope, so cancelling it in dispose stops them
   * all.
   */
  private val scope =
      CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))

  /**
   * Handlers replace this value with new or copied states; the message list and query box fields
   * inside a state are snapshot objects that are mutated in place instead.
   */
  private val _timelineState =
      MutableStateFlow<TimelineState>(TimelineState.Initializing)
  override val timelineState: StateFlow<TimelineState> = _timelineState.asStateFlow()

  /**
   * Kept so dispose can cancel them explicitly and tests can check whether conversation collection
   * is still running.
   */
  private val conversationCollectionJob: Job
  private val historyClearHandlerJob: Job

  /**
   * Each pipeline is launched without waiting. Busy-state and stage events that arrive before the
   * state reaches Content are logged and dropped by their handlers.
   */
  init {
    conversationCollector.newMessagesFlow
        .onEach { onNewMessage(it) }
        .flowOn(defaultDispatcher)
        .launchIn(scope)

    conversationCollector.isBusyReceiving
        .onEach { onCollectorBusyChange(it) }
        .flowOn(defaultDispatcher)
        .launchIn(scope)

    // filterNotNull drops null values, and distinctUntilChangedBy compares only with the previous
    // request, so a repeat with the same timestamp (t=5 then t=5) is dropped while a later t=6 is
    // sent.
    toolWindowService.sendQueryRequests
        .filterNotNull()
        .distinctUntilChangedBy { it.timestamp }
        .onEach { submitExternalQuery(it.prompt, it.displayText) }
        .flowOn(defaultDispatcher)
        .launchIn(scope)

    // After the history replay, this keeps collecting botModel.conversationFlow, so the job stays
    // active until that flow completes or dispose cancels it.
    conversationCollectionJob = scope.launch(context = ioDispatcher) {
      loadHistoryThenListenToBotModelEvents()
    }

    // Each history-cleared event goes through onClearHistory, which refuses while a response is
    // streaming or when no messages are shown.
    historyClearHandlerJob = scope.launch {
      botModel.historyCleared.collect { onClearHistory() }
    }

    // Unlike send requests, these are not filtered or deduplicated; each one replaces the query
    // text.
    toolWindowService.stageQueryRequests
        .onEach { onStageQueryRequest(it) }
        .flowOn(defaultDispatcher)
        .launchIn(scope)
  }

  // Visible for testing
  @VisibleForTesting
  fun isScopeActive() = scope.isActive

  // Visible for testing
  @VisibleForTesting
  fun isCollectingConversations() = conversationCollectionJob.isActive

  /**
   * Only Content with a WithMessages history and no response streaming gives true; Initializing,
   * LoadingHistory and an Empty history all give false.
   */
  override val canClearHistory: Boolean
    get() {
      if (conversationCollector.isBusyReceiving.value) {
        return false
      }

      val content = _timelineState.value as? TimelineState.Content ?: return false
      return content.historyState is TimelineHistoryState.WithMessages
    }

  /**
   * The profile image lambda reads the current authentication state's profile info through
   * requireProfileInfo on each call and converts the optional profile picture to a Compose bitmap,
   * returning null when there is no picture.
   */
  constructor(project: Project) : this(project,
      botModel = service<BotModel>(),
      toolWindowService = project.service<BotToolWindowService>(),
      queryAttachmentPreparer = OptimizingQueryAttachmentPreparer(),
      conversationCollector = SmlConversationCollector(
          userProfileImageProvider = {
            val userProfileInfo = Authenticator.current().authenticationState.value
              .requireProfileInfo()

            userProfileInfo.profilePicture?.let {
              ImageUtil.toBufferedImage(it).toComposeImageBitmap()
            }
          }),
      commandInterpreter = CommandInterpreter.getInstance(),
      querySubmitter = QuerySubmitterImpl(project),
      appSettings = service<StudioBotAppSettings>(),
      authenticator = Authenticator.current(),
      flags = StudioBotComposeFlags.getInstance(),
      edtDispatcher = Dispatchers.EDT,
      defaultDispatcher = Dispatchers.Default,
      ioDispatcher = Dispatchers.IO)

  /**
   * Stored history is replayed before live events are subscribed to, so older events reach the
   * collector first. With history, the state goes to LoadingHistory and then to Content that
   * shares the same history state. With none, it goes straight to Content with an Empty history.
   * The final collect suspends until conversationFlow completes.
   */
  private suspend fun loadHistoryThenListenToBotModelEvents() {
    val history = botModel.history

    if (history.isNotEmpty()) {
      logger.info("Loading conversation history (${history.size} events)...")
      // The list starts empty. onNewMessage inserts into it while the state is LoadingHistory,
      // because messagesOrNull returns this list for that state.
      val historyLoadingState = TimelineState.LoadingHistory(
          TimelineHistoryState.WithMessages(mutableStateListOf()))

      _timelineState.value = historyLoadingState

      // Process each history item sequentially, one-by-one:
      history.forEach { conversation ->
        logger.debug("Received history event: $conversation")
        // Events are handed over one at a time in stored order, and the resulting messages arrive
        // separately through newMessagesFlow.
        conversationCollector.onConversationEvent(conversation)
      }
      // Process the loaded history content on the EDT:
      scope.launch(context = edtDispatcher) { processLoadingHistory(historyLoadingState) }

      // Reuses historyLoadingState.historyState, so messages that are still arriving from the
      // replay keep going into the list the UI now shows.
      _timelineState.value = TimelineState.Content(
          historyState = historyLoadingState.historyState,
          queryBoxState = QueryBoxState(
              queryHistory = appSettings.queryHistory))
    }
    else {
      // Show an empty timeline state...
      logger.info("History is empty, showing empty state")
      // Here the query box starts without saved history, unlike the history branch, which passes
      // appSettings.queryHistory.
      _timelineState.value = TimelineState.Content(
          historyState = TimelineHistoryState.Empty(authenticator.authenticationState),
          queryBoxState = QueryBoxState())
    }

    // Start listening for the *new incoming messages* from now on:
    logger.info("Done loading conversation history. Listening for incoming model events...")
    botModel.conversationFlow.collect { message ->
      logger.debug("Received model event: $message")
      conversationCollector.onConversationEvent(message)
    }
  }

  /**
   * Inserts each message at index 0, so the list holds the newest message first. When the current
   * state has no message list (Initializing, or Content with an Empty history), it first switches
   * to Content with a new WithMessages list and adds to that list.
   */
  private fun onNewMessage(message: ComposeMessage) {
    val state = _timelineState.value
    val messages = this.messagesOrNull(state)
        ?: run {
          logger.info("First message #${message.id} received, moving to showing timeline messages " +
                      "(was: $state)")
          moveToContentWithMessagesState()
        }

    logger.debug("Received new message: ${message.id}")
    messages.add(0, message)

    // Warn if the history state isn't showing messages after adding one:
    val currentState = _timelineState.value
    if (currentState is TimelineState.Content
        && currentState.historyState !is TimelineHistoryState.WithMessages) {
      logger.warn("Unexpected history state, should be WithMessages but is " +
                  currentState.historyState::class.java.simpleName)
      return
    }
  }

  /**
   * Returns the live snapshot list for LoadingHistory and for Content with a WithMessages history.
   * It returns null for Initializing and for an Empty history, which makes onNewMessage create a
   * list.
   */
  private fun messagesOrNull(state: TimelineState) =
      when (state) {
        TimelineState.Initializing             -> null
        is TimelineState.Content               ->
          (state.historyState as? TimelineHistoryState.WithMessages)?.messages
        is TimelineState.LoadingHistory -> state.historyState.messages
      }

  /**
   * Replaces any existing state with Content that holds a new empty list and the saved query
   * history. Only isBusyReceiving carries over, and only from an earlier Content; text or
   * attachments in the old query box are not copied.
   */
  private fun moveToContentWithMessagesState(): SnapshotStateList<ComposeMessage> {
    val messages = mutableStateListOf<ComposeMessage>()

    _timelineState.value = TimelineState.Content(
        historyState = TimelineHistoryState.WithMessages(messages),
        queryBoxState = QueryBoxState(queryHistory = appSettings.queryHistory),
        // Preserve previous busy receiving state
        isBusyReceiving = _timelineState.value.let {
          if (it is TimelineState.Content) {
            it.isBusyReceiving
          }
          else {
            false
          }
        }
    )
    return messages
  }

  /**
   * Busy changes are applied only in Content, by copying the state. A change that arrives during
   * Initializing or LoadingHistory is lost, and moveToContentWithMessagesState later carries over
   * only a value from an earlier Content.
   */
  private fun onCollectorBusyChange(isBusy: Boolean) {
    val currentState = _timelineState.value
    if (currentState !is TimelineState.Content) {
      logger.warn("Collector busy state changed, but we ignored it " +
                  "(state: ${currentState::class.java.simpleName})")
      return
    }
    logger.info("Collector busy state changed to ${if (isBusy) "busy" else "idle"}")
    _timelineState.value = currentState.copy(isBusyReceiving = isBusy)
  }

  /**
   * canClearHistory is checked again because the clear signal can arrive while a response streams
   * or before any messages exist. On success it wipes the saved input history too and sets a fresh
   * Content with animateAppearance false.
   */
  private fun onClearHistory() {
    if (!canClearHistory) {
      logger.warn("Can't clear history right now " +
                  "(receiving response: ${conversationCollector.isBusyReceiving.value}, " +
                  "state: ${_timelineState.value::class.java.simpleName})")
      return
    }

    logger.info("Clearing history...")

    appSettings.clearQueryHistory() // Also clears the input query history!

    _timelineState.value = TimelineState.Content(
        // Clear all existing messages:
        historyState = TimelineHistoryState.Empty(authenticator.authenticationState),
        // Clear all query box state (query input text, images, history...):
        queryBoxState = QueryBoxState(),
        animateAppearance = false)
  }

  /**
   * Copies the text and attachments, clears the query box at once on the caller's thread, then
   * interprets the trimmed text in scope. NullOutput means a local command consumed the query.
   * AskModel sends the processed query with images followed by other attachments. LocallyExecuted
   * records the query with the interpreter's answer. Any other result only refreshes the history,
   * and only the AskModel and LocallyExecuted results save the processed query to the input
   * history.
   */
  override fun submitUserQuery() {
    val state = _timelineState.value
    val currentContentState = state as? TimelineState.Content
        ?: run {
          logger.error(
            "Can't send query as the state is ${state::class.java.simpleName}")
          return
        }

    // These are local lists created from snapshot state lists' content.
    val prompt = currentContentState.queryBoxState.queryFieldState.value.text
    // toList copies now because clearQueryBox empties these snapshot lists before the coroutine
    // reads them.
    val images = currentContentState.queryBoxState.imageAttachments.toList()
    val otherAttachments = currentContentState.queryBoxState.otherAttachments.toList()

    clearQueryBox(currentContentState)

    // Only trailing whitespace is removed, so "  hi \n" becomes "  hi".
    val trimmedQuery = prompt.trimEnd().toString()

    logger.debug("Trying to process user query as local command...")

    scope.launch {
      // 0) Build a wrapper describing the user query scope and associated state.
      val env = Environment(
        project = project,
        queryHistory = appSettings.queryHistory,
        uiDispatcher = edtDispatcher,
      )

      // This runs on the scope's default dispatcher, and the environment passes edtDispatcher
      // along as uiDispatcher.
      val interpreterOutput = commandInterpreter.execute(query = trimmedQuery, environment = env)
      when (interpreterOutput) {
        InterpreterResult.NullOutput -> {
          logger.info("Query fully consumed as local command: $trimmedQuery")
          return@launch
        }

        is InterpreterResult.AskModel -> {
          // This prompt "may" have been changed by the Command Interpreter but any further
          // execution would take place with the *processed* prompt from now on.
          logger.debug("Query not fully consumed yet. Asking the model...")

          querySubmitter.submitUserQuery(
            query = interpreterOutput.processedQuery,
            attachments = images + otherAttachments,
          )
        }

        is InterpreterResult.LocallyExecuted -> {
          logger.debug("Query not fully consumed yet. Executing locally...")

          querySubmitter.submitUserQueryWithAnswer(
            query = interpreterOutput.processedQuery,
            status = interpreterOutput.status,
            response = interpreterOutput.response
          )
        }

        else -> {
          updateQueryHistory()
          return@launch
        }
      }

      // Save the processed query in the input history:
      appSettings.saveQueryInHistory(query = interpreterOutput.processedQuery)
      // Pushes the updated saved history into the current Content so the query box sees the new
      // entry.
      updateQueryHistory()
    }
  }

  /**
   * Mutates the given content's query box in place instead of copying the state, so the UI sees
   * the change through its snapshot fields without a new TimelineState.
   */
  private fun clearQueryBox(
    content: TimelineState.Content
  ) {
    logger.debug("Clearing query box state")

    // Clear query box text:
    content.queryBoxState.queryFieldState.value = TextFieldState()

    // Clear image attachments:
    content.queryBoxState.imageAttachments.clear()

    // Clear other attachments:
    content.queryBoxState.otherAttachments.clear()
  }

  /**
   * Does nothing outside Content. Otherwise it copies the state with a query box that holds
   * appSettings.queryHistory.
   */
  private fun updateQueryHistory() {
    (_timelineState.value as? TimelineState.Content)?.run {
      _timelineState.value = copy(
        queryBoxState = queryBoxState.copyWithHistory(queryHistory = appSettings.queryHistory)
      )
    }
  }

  /**
   * Dropped unless the state is Content. The text field is replaced on edtDispatcher, overwriting
   * whatever the user had typed, while attachments stay.
   */
  private suspend fun onStageQueryRequest(request: StageQueryRequest) {
    val currentState = _timelineState.value
    val state = currentState as? TimelineState.Content ?: run {
      logger.warn("Ignoring stage query request as state is " +
                  currentState::class.java.simpleName)
      return
    }

    withContext(context = edtDispatcher) {
      // Turn the request input query into the new Text Field state:
      state.queryBoxState.queryFieldState.value = TextFieldState(request.query)
    }
  }

  /**
   * Refuses when the state is not Content or while a response streams, logging at most 250
   * characters of the display text. Unlike submitUserQuery, it skips the command interpreter, and
   * it saves the display text rather than the joined prompt to input history before submission
   * starts.
   */
  override fun submitExternalQuery(prompt: Prompt, displayText: String) {
    val state = _timelineState.value

    if (state !is TimelineState.Content) {
      logger.error("Can't send query while the state is ${state::class.java.simpleName}\n" +
                   "Query: ${displayText.take(250)}\n")
      return
    }

    if (state.isBusyReceiving) {
      logger.warn("Can't send query while state.isBusyReceiving=true\n" +
                  "Query: ${displayText.take(250)}\n")
      return
    }

    // Joined only for the log: messages "a" and "b" give "a\nb", and this raw form is logged only
    // when it differs from displayText.
    val combinedQuery = prompt.messages.joinToString(separator = "\n") { it.text }
    logger.debug(
        buildString {
          append("Received send external query request:")
          appendLine()
          append(displayText.take(250))
          if (combinedQuery != displayText) {
            appendLine()
            append("Raw query:")
            appendLine()
            append(combinedQuery)
          }
        })

    // Save external queries in the input history.
    appSettings.saveQueryInHistory(displayText)

    scope.launch {
      querySubmitter.submitExternalQuery(prompt = prompt, displayText = displayText)
    }
  }

  /**
   * Opens a single-file chooser limited to supported image extensions, and cancelling returns with
   * no change. The attachment is added at once in the Loading state and fills in when the
   * background load finishes.
   */
  override fun attachFile() {
    val currentState = _timelineState.value
    val contentState = currentState as? TimelineState.Content ?: run {
      logger.warn("Trying to attach a file when the state is " +
                  "${currentState::class.java.simpleName}")
      return
    }

    val selectedFile: Path = FileChooser.chooseFile(
        object : FileChooserDescriptor(true, false, false, false, false, false) {
          // A null file, or a file without an extension, is not selectable.
          override fun isFileSelectable(file: VirtualFile?) =
              file?.extension?.let(ImageAttachment.SupportedImageTypes::isSupportedImageFileExtension)
              ?: false
        }, project, /* toSelect = */ null)?.toNioPath() ?: return

    val attachment = startLoadingImageAttachmentFrom(selectedFile)
    contentState.queryBoxState.imageAttachments.add(attachment)
  }

  /**
   * Returns at once with a painter in the Loading state. The coroutine later sets Loaded with the
   * decoded bitmap and the raw bytes, or Failed. Since the painter is a snapshot mutableStateOf,
   * observers of it see each change.
   */
  private fun startLoadingImageAttachmentFrom(file: Path): Attachment.Image {
    logger.debug("Loading local image '$file' as attachment...")

    val loadablePainter = mutableStateOf<LoadablePainter>(LoadablePainter.Loading)

    val attachment = Attachment.Image(file, loadablePainter)

    // The image decoding happens on a background coroutine on the default dispatcher,
    // while the file is read on the IO dispatcher.
    scope.launch(context = defaultDispatcher) {
      val startMs = System.currentTimeMillis()

      // A RuntimeException or IOException leaves the attachment in the list with a Failed painter instead of
      // removing it.
      try {
        val fileBytes = withContext(ioDispatcher) { file.readBytes() }
        val composeImageBitmap = fileBytes.decodeToImageBitmap()
        loadablePainter.value = LoadablePainter.Loaded(
            painter = BitmapPainter(composeImageBitmap),
            imageBytes = fileBytes
        )
      }
      catch (t: RuntimeException) {
        loadablePainter.value = LoadablePainter.Failed(t)
        logger.error("Unable to load image attachment from $file", t)
      }
      catch (t: IOException) {
        loadablePainter.value = LoadablePainter.Failed(t)
        logger.error("Unable to load image attachment from $file", t)
      }

      // The duration is logged after both success and failure, since the catch blocks do not
      // rethrow.
      val durationMs = System.currentTimeMillis() - startMs
      logger.debug("Image ${attachment.id} BG loading finished. Took $durationMs ms")
    }

    return attachment
  }

  /**
   * Clears animateAppearance when it is set and the debug flag isDebugTimelineAnimatedAppearance
   * is off. While the flag is on the value stays true, and a call before Content is logged as an
   * error.
   */
  override fun appearanceAnimationCompleted() {
    when (val currentState = _timelineState.value) {
      is TimelineState.Content        -> {
        val shouldBeFinishedWithAnimation = currentState.animateAppearance

        if (shouldBeFinishedWithAnimation && !flags.isDebugTimelineAnimatedAppearance) {
          logger.info("Appearance animation completed")
          _timelineState.value = currentState.copy(animateAppearance = false)
        }
        else {
          logger.warn("Ignoring appearance animation completed callback (already done)")
        }
      }

      TimelineState.Initializing,
      is TimelineState.LoadingHistory -> {
        logger.error("The content transition was completed while still loading")
      }
    }
  }

  /**
   * Cancels the two tracked jobs and then the whole scope, which also stops the flow collectors
   * and pending image loads. The collector must implement Disposable, because the cast throws
   * otherwise.
   */
  override fun dispose() {
    conversationCollectionJob.cancel("Disposing")
    historyClearHandlerJob.cancel("Disposing")
    scope.cancel("Disposing")
    Disposer.dispose(queryAttachmentPreparer)
    Disposer.dispose(conversationCollector as Disposable)
  }
}
