/*
 * Drives a chat timeline: it holds the timeline state in a MutableStateFlow, edits that state when
 * a conversation is deleted or resent, and switches, creates or deletes chat sessions while
 * logging recent-chats metrics. Deleting and resending read from and write to the shared timeline
 * state. Session changes also use the current-session flow, the agent registry and the session
 * manager. Every session action first cancels any running query on the EDT dispatcher, through the
 * atomic query-job reference and the cancellable query state. Reads of query text must happen
 * before the conversation is deleted, because deletion removes the messages that hold it.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.Authenticator
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.RecentChatsEvent
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.action.ChatSessionAction
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.StudioBotDebugFlags
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.annotations.VisibleForTesting

/**
 * Chunk actions are stored in the caller-supplied mutable set, so registrations made here are seen
 * by whoever owns that set.
 */
@VisibleForTesting
open class ComposeTimelineControllerImpl(
  private val model: ComposeTimelineController.Model,
  private val authenticator: Authenticator,
  parentScope: CoroutineScope,
  private val composeFlags: StudioBotDebugFlags,
  private val metricsReporter: MetricsReporter,
  responseMode: ResponseMode,
  private val conversationCollector: ConversationCollector,
  private val sessionManager: SessionManager,
  private val edtDispatcher: CoroutineContext,
  private val disposable: Disposable,
  private val logger: Logger,
  private val actionRegistry: MutableSet<ChunkAction>,
) : ComposeTimelineController, Disposable {

  /**
   * The timeline starts directly in Content with no history and no recent sessions, with the
   * animation flag taken from the debug flag at construction time.
   */
  private val _timelineState =
    MutableStateFlow<TimelineState>(
      TimelineState.Content(
        historyState = TimelineHistoryState.Empty,
        animateAppearance = composeFlags.isDebugTimelineAnimatedAppearance(),
        recentSessions = emptyList(),
      )
    )

  /**
   * Passes the accumulator, the limit and this controller to the directory walker, which fills the
   * list in place; a maxFiles of 0 yields an empty list.
   */
  private fun getAllFiles(directory: PsiDirectory, maxFiles: Int): List<PsiFile> {
    val allFiles = mutableListOf<PsiFile>()

    // Collect files from the directory tree, then cap the result at maxFiles
    getAllFilesProcessDirectory(allFiles, maxFiles, this, directory)

    // The final take caps the result even if the walker added more than maxFiles; a negative
    // maxFiles makes take throw IllegalArgumentException.
    return allFiles.take(maxFiles)
  }

  /**
   * Clears animateAppearance only when the state is Content, the flag is still true and the debug
   * flag is off, so with the debug flag on the animation flag stays set for good. update may rerun
   * this lambda under contention, so its logging can repeat.
   */
  override fun appearanceAnimationCompleted() {
    _timelineState.update { currentTimelineState ->
      when (currentTimelineState) {
        is TimelineState.Content -> {
          if (
            !currentTimelineState.animateAppearance ||
              composeFlags.isDebugTimelineAnimatedAppearance()
          ) {
            logger.warn("Ignoring appearance animation completed callback (already done)")
            currentTimelineState
          } else {
            logger.info("Appearance animation completed")
            currentTimelineState.copy(animateAppearance = false)
          }
        }

        is TimelineState.LoadingHistory,
        TimelineState.Initializing -> {
          // Loading or initializing states are returned unchanged, so a stray callback cannot move
          // the timeline out of loading.
          logger.error("The content transition was completed while still loading")
          currentTimelineState
        }
      }
    }
  }

  /**
   * Set semantics make duplicate registrations collapse into one entry.
   */
  override fun registerChunkActions(actions: List<ChunkAction>) {
    actionRegistry.addAll(actions)
  }

  override fun unregisterChunkActions(actions: List<ChunkAction>) {
    actionRegistry.removeAll(actions)
  }

  override fun setIsAutoScrollEnabled(enabled: Boolean) {
    _isAutoScrollEnabled.value = enabled
  }

  /**
   * The filtered result is used as the remaining messages, and a null history state returns early
   * with nothing changed. For example, with messages for conversations a, a and b, deleting a
   * leaves one message.
   */
  override fun deleteConversation(conversationId: String) {
    val newMessages =
      getModifiableConversationHistoryState(conversationId)?.let { state ->
        state.messages.removeAll { it.conversationId == conversationId }
      } ?: return
    // When no messages would remain, the whole history is cleared instead of keeping an empty
    // WithMessages state.
    if (newMessages.isEmpty()) {
      clearHistory()
      return
    }

    // The filter is reapplied inside the atomic update against the latest state, and any state
    // that is not Content with messages is left as it is.
    _timelineState.update { state ->
      val contentState = state as? TimelineState.Content ?: return@update state
      val historyState = contentState.historyState as? TimelineHistoryState.WithMessages
        ?: return@update state
      val allMessages = historyState.messages.removeAll { it.conversationId == conversationId }
      contentState.copy(historyState = historyState.copy(messages = allMessages))
    }
    currentSession.value.deleteConversation(conversationId)
  }

  override fun editAndResendQuery(
    conversationId: String,
    newQueryText: String?,
    activeModelProvider: ModelProvider,
  ) {
    // Fetch the original query text before deleting
    val historyState = getModifiableConversationHistoryState(conversationId) ?: return
    // An explicit new text wins over the original; if neither exists, or the text is empty,
    // nothing is deleted or sent.
    val queryText =
      newQueryText ?: getOriginalQueryText(historyState, conversationId) ?: return
    if (queryText.isEmpty()) return
    // Delete the old conversation before resending
    deleteConversation(conversationId)
    // The state is read again after deletion so the submit works from the post-delete timeline.
    val currentContentState = timelineState.value as? TimelineState.Content ?: return
    submitUserQuery(currentContentState, activeModelProvider, queryOverride = queryText)
  }

  /** Handles a session action: starting, deleting or selecting a chat session. */
  override suspend fun onSessionAction(action: ChatSessionAction) {
    // The session user is taken once from the current authentication state and used for every step
    // of this action.
    val user = authenticator.authenticationState.value.toSessionUser()

    // Stop any query that is still running before the session changes.
    withContext(edtDispatcher) { cancelQueryJob() }

    when (action) {
      is ChatSessionAction.NewSession -> {
        // A null session id is reported to metrics as the literal string "null".
        val eventSessionId = currentSession.value.sessionInfo.id ?: "null"
        metricsReporter.logRecentChatsEvent(
          RecentChatsEvent.NewChat(
            responseMode,
            session =
              RecentChatsEvent.ChatSession(
                clientChatId = eventSessionId,
                replayId = currentSession.value.sessionInfo.lastUpdateTimestamp,
              ),
          )
        )
        switchToNewSession(user)
      }

      is ChatSessionAction.DeleteSession -> {
        logger.info("Session to delete: ${action.sessionInfo.id}")
        val eventSessionId = action.sessionInfo.id ?: "null"
        metricsReporter.logRecentChatsEvent(
          RecentChatsEvent.DeleteChat(
            responseMode,
            session =
              RecentChatsEvent.ChatSession(
                clientChatId = eventSessionId,
                replayId = action.sessionInfo.lastUpdateTimestamp,
              ),
          )
        )
        // The replacement is the closest older session, or else the closest newer one. With other
        // sessions at timestamps 10 and 30, deleting one at 20 picks 10; with only 30 left, it
        // picks 30; with none, a new session is started. Sessions whose timestamp equals the
        // deleted one fall into neither filter.
        if (currentSession.value.sessionInfo.id == action.sessionInfo.id) {
          // If we're deleting the current session, find the closest session to switch to

          // Get all available sessions except the one being deleted
          val deletedTimestamp = action.sessionInfo.lastUpdateTimestamp
          val availableSessions =
            sessionManager
              .availableSessions(user, responseMode)
              .filter { it.id != action.sessionInfo.id }

          // Prefer the closest older session, otherwise the closest newer one
          val olderSession =
            availableSessions
              .filter { it.lastUpdateTimestamp < deletedTimestamp }
              .maxByOrNull { it.lastUpdateTimestamp }

          val sessionToSwitchTo =
            olderSession
              ?: availableSessions
                .filter { it.lastUpdateTimestamp > deletedTimestamp }
                .minByOrNull { it.lastUpdateTimestamp }

          val switchSuccessful =
            if (sessionToSwitchTo != null) {
              switchSession(user, sessionToSwitchTo)
            } else {
              switchToNewSession(user)
            }
          // The deleted session and its agent entry are removed only after the switch reports
          // success; otherwise they are kept.
          if (switchSuccessful) {
            agentSessionRegistry.remove(action.sessionInfo.id)
            sessionManager.deleteSession(user, action.sessionInfo)
          }
        } else {
          // If we're deleting a different session, just delete it without switching
          agentSessionRegistry.remove(action.sessionInfo.id)
          sessionManager.deleteSession(user, action.sessionInfo)
        }
      }

      is ChatSessionAction.SelectSession -> {
        // Selecting the session that is already current does nothing and logs no metric.
        if (currentSession.value.sessionInfo.id != action.sessionInfo.id) {
          metricsReporter.logRecentChatsEvent(
            RecentChatsEvent.SelectChat(
              responseMode,
              session =
                RecentChatsEvent.ChatSession(
                  clientChatId = action.sessionInfo.id ?: "null",
                  replayId = action.sessionInfo.lastUpdateTimestamp,
                ),
              currentSession =
                RecentChatsEvent.ChatSession(
                  clientChatId = currentSession.value.sessionInfo.id ?: "null",
                  replayId = currentSession.value.sessionInfo.lastUpdateTimestamp,
                ),
            )
          )
          switchSession(user, action.sessionInfo)
        }
      }
    }
  }

  /**
   * A new session is offered only when no response is being received and the timeline has
   * messages.
   */
  override val canStartNewSession: Boolean
    get() {
      if (conversationCollector.isBusyReceiving().value) {
        return false
      }

      return _timelineState.value.let { timelineState ->
        timelineState is TimelineState.Content &&
          timelineState.historyState is TimelineHistoryState.WithMessages
      }
    }

  override val canSwitchSession: Boolean
    get() {
      if (conversationCollector.isBusyReceiving().value) {
        return false
      }

      // Unlike starting a new session, switching needs only the Content state, so an empty
      // timeline can still switch.
      return _timelineState.value.let { timelineState -> timelineState is TimelineState.Content }
    }
  /** Cancel the current in-progress query, if any */
  @VisibleForTesting
  internal fun cancelQueryJob() {
    // getAndSet(null) lets only one caller take and cancel a given job; a later call sees null and
    // does nothing.
    queryJob.getAndSet(null)?.let { job ->
      job.cancel(UserQueryCancellationException("User cancelled query"))

      _cancellableQueryState.update { old ->
        when (old) {
          is CancellableQueryState.Idle -> {
            // An Idle state at this point is logged and left unchanged.
            logger.warn(
              "Attempted to update queryState after cancellation, but it was Idle " +
                "instead of Running."
            )
            old
          }

          else -> {
            // Any non-Idle state moves to Stopping with a localized message, after the last
            // response is optionally deleted when the flag is set.
            if (studioBotFlags.deleteResponseAfterStop()) {
              deleteLastResponse()
            }
            CancellableQueryState.Stopping(SmlBundle.message("sml.studiobot.timeline.queryState.isStopping"))
          }
        }
      }
    }
  }
  /** Return the current model's [ResponseMode] */
  override val responseMode: ResponseMode = responseMode

  /**
   * Holds the running query job, or null when no query is active.
   */
  @VisibleForTesting
  private val queryJob = AtomicReference<Job>()

  private val _cancellableQueryState =
    MutableStateFlow<CancellableQueryState>(CancellableQueryState.Idle)

  private val _isAutoScrollEnabled = MutableStateFlow(true)

  /**
   * A fresh session is loaded during construction, after the fields declared above it are
   * initialized.
   */
  private val currentSession: MutableStateFlow<Session> = MutableStateFlow(loadNewSession())
  /**
   * Maps session ids to pinned agents; an entry is removed when its session is deleted.
   */
  private val agentSessionRegistry = mutableMapOf<String, PinnedAgent>()

}
