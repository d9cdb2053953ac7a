package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.timeline.CancellableQueryState.Idle
import com.android.studio.ml.bot.ui.compose.timeline.CancellableQueryState.Running
import com.android.studio.ml.bot.ui.compose.timeline.TimelineHistoryState.WithMessages
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState.Content
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage.BotResponse
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage.UserQuestion
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
open class ComposeTimelineControllerImpl(
  defaultOpeningForChat: NavDestination,
  private val projectSessionInfo: ProjectSessionInfo,
  private val edtDispatcher: CoroutineContext,
  private val scope: CoroutineScope,
  override val responseMode: ResponseMode,
) : ComposeTimelineController, Disposable {

  /** Mutable timeline state; its queued messages are handled when a query completes. */
  private val _timelineState: MutableStateFlow<TimelineState> = MutableStateFlow(WithEverything)

  private val navigationDestinationFlow: StateFlow<NavDestination> =
    MutableStateFlow(defaultOpeningForChat)

  private val currentSession =
    MutableStateFlow(Session(projectSessionInfo, responseMode, ConversationBuffer()))

  @VisibleForTesting private var queryJob: AtomicReference<Job?> = AtomicReference(null)

  /** Jobs used to listen for state changes on individual tool calls. */
  @VisibleForTesting private val toolCallStateListenerJobs: MutableList<Job> = mutableListOf()

  private val _cancellableQueryState =
    MutableStateFlow<CancellableQueryState>(CancellableQueryState.Idle.WithoutPlan)

  private val logger: Logger = Logger.getInstance(ComposeTimelineControllerImpl::class.java)

  private fun deleteLastResponse() {
    val lastMessage =
      (timelineState.value as? Content)
        ?.historyState
        ?.let { it as? WithMessages }
        ?.messages
        ?.lastOrNull() ?: return

    // Only a bot response at the end of the history is deleted; otherwise this does nothing.
    val assistantResponseMessage = (lastMessage as? BotResponse) ?: return

    val (deleteOption, traceId) =
      when (responseMode) {
        ResponseMode.Agent -> {
          // In Agent mode, nothing is deleted unless the last chunk carries a trace id. Only
          // chunks with that id are removed.
          val lastChunk = assistantResponseMessage.chunks.lastOrNull() ?: return
          val traceId = lastChunk.metadata?.traceId ?: return
          ConversationBuffer.DeleteOption.ResponseChunksWithIdOnly(traceId) to traceId
        }
        // In Chat mode the whole response is removed, and clearChunks gets a null trace id.
        ResponseMode.Chat -> ConversationBuffer.DeleteOption.ResponseOnly to null
      }

    // Handle deletion of in-response chunks.
    assistantResponseMessage.clearChunks(traceId)
    // Handle deletion of the conversation from the session.
    currentSession.value.deleteConversation(lastMessage.conversationId, deleteOption)
  }

  /**
   * Gets the original query text to be regenerated, taken from the last UserQuestion of the
   * conversation.
   */
  private fun getOriginalQueryText(
    queryState: WithMessages,
    errorConversationId: String,
  ): String? {
    return queryState.messages
      .lastOrNull {
        // Takes the latest question of that conversation when it holds several.
        it is UserQuestion && it.conversationId == errorConversationId
      }
      ?.let {
        when (it) {
          is UserQuestion -> it.userPromptText()
          else -> null
        }
      }
      .also {
        if (it == null) {
          logger.warn("Could not find user question for conversation $errorConversationId to regenerate.")
        }
      }
  }

  /**
   * Cleanup to be performed upon the conclusion of a query [Job].
   *
   * This cancels the tool call state listeners, marks the plan idle, moves [_cancellableQueryState]
   * back to [CancellableQueryState.Idle] and then either submits the next queued message or, if the
   * user cancelled the query, moves all queued messages back to the query box.
   */
  @RequiresEdt
  private fun onQueryCompletion(job: Job, cause: Throwable?) {
    // Clears the reference only if it still holds this job, so a query submitted after this one
    // started is not lost when this one finishes.
    queryJob.compareAndSet(job, null)
    toolCallStateListenerJobs.forEach(Job::cancel)
    toolCallStateListenerJobs.clear()

    val plan =
      if (studioBotFlags.isPlanToolEnabled) {
        // Throws if the session has no id while the plan tool is enabled.
        val sessionId = requireNotNull(currentSession.value.sessionInfo.id)
        PlanManager.markIdle(sessionId = sessionId)
        PlanManager.getPlan(sessionId)
      } else null

    if (null != plan) {
      _cancellableQueryState.update { Idle.WithPlan(plan) }
    } else _cancellableQueryState.value = Idle.WithoutPlan

    if (studioBotFlags.isMessageQueueEnabled) {
      // Message queue processing
      val currentContentState =
        (_timelineState.value as? Content)?.historyState as? WithMessages ?: return

      // Only a user cancellation returns the queue to the query box; normal completion and other
      // failures both go on to the next queued message.
      if (cause !is UserQueryCancellationException) {
        // If not cancelled, process next message in queue
        val nextQueuedMessage = currentContentState.queuedMessages.firstOrNull() ?: return
        // If the timeline is not shown or has no active model provider, the message stays queued
        // and nothing is submitted.
        val currentTimelineState =
          navigationDestinationFlow.value as? NavDestination.Timeline ?: return
        val activeModelProvider = currentTimelineState.activeModelProvider ?: return

        // Removed before submitting so it cannot be taken again. Only the head is sent; the rest
        // wait for that query's own completion.
        removeFromQueue(nextQueuedMessage)
        submitUserQueryToIdleTimeline(
          activeModelProvider = activeModelProvider,
          queryBoxStateSnapshot = nextQueuedMessage.queryBoxState,
        )
      } else {
        // If cancelled, move all queued messages back to the query box
        val messagesToMove = currentContentState.queuedMessages
        val combinedText = StringBuilder()
        val combinedReferences = mutableListOf<QueryBoxState.InlineReference>()

        messagesToMove.forEach { queuedMessage ->
          removeFromQueue(queuedMessage)

          // Offsets are shifted by the text gathered so far, so this must run before the append
          // below. For example, after "ab" plus a newline (length 3), a reference at 0..2 in the
          // next message becomes 3..5.
          queuedMessage.queryBoxState.inlineReferences.forEach { ref ->
            combinedReferences.add(
              ref.copy(
                range =
                  androidx.compose.ui.text.TextRange(
                    start = ref.range.start + combinedText.length,
                    end = ref.range.end + combinedText.length,
                  )
              )
            )
          }
          // Every message, the last included, ends with a newline, so any existing query text
          // starts on its own line.
          combinedText.append(queuedMessage.queryBoxState.text).append('\n')
        }

        // Append any existing text in the query box
        val existingText = queryBoxController.queryBoxState.textFieldState.text.toString()
        // Queued text goes before the text already in the box, in queue order.
        queryBoxController.setQuery(combinedText.toString() + existingText)

        // Restore references
        queryBoxController.queryBoxState.inlineReferences.addAll(combinedReferences)

        // Restore attachments
        messagesToMove.forEach { queuedMessage ->
          queryBoxController.queryBoxState.imageAttachments.addAll(
            queuedMessage.queryBoxState.imageAttachments
          )
          queryBoxController.queryBoxState.otherAttachments.addAll(
            queuedMessage.queryBoxState.otherAttachments
          )
        }
      }
    }
  }

  /**
   * Updates the plan state in preparation for the active query: a complete plan is cleared, an
   * incomplete one is marked active.
   */
  private fun updatePlanStateOnSubmittedQuery() {
    if (studioBotFlags.isPlanToolEnabled) {
      val sessionId = requireNotNull(currentSession.value.sessionInfo.id)
      val plan = PlanManager.getPlan(sessionId)

      // With no plan, plan state is left untouched.
      if (plan == null) return

      // A finished plan is cleared so the new query starts without it.
      if (plan.isComplete) {
        PlanManager.clearPlan(sessionId)
      } else {
        PlanManager.markActive(sessionId = sessionId)
      }
    }
  }

  /**
   * Updates the query state to be cancellable while the associated [job] is active.
   *
   * The running state carries the branded running query message and [cancelQueryJob] as its cancel
   * action. When [job] completes, [onQueryCompletion] runs on the EDT.
   */
  @VisibleForTesting
  internal fun updateQueryStateOnSubmittedQuery(job: Job) {
    // The handler runs on whatever thread completes the job, so it hops to the EDT because
    // onQueryCompletion requires it. It is registered before the job is stored.
    job.invokeOnCompletion { cause ->
      scope.launch(edtDispatcher) { onQueryCompletion(job, cause) }
    }

    // If an earlier job is still stored, it is replaced without being cancelled.
    queryJob.set(job)

    val plan =
      if (studioBotFlags.isPlanToolEnabled) {
        val sessionId = requireNotNull(currentSession.value.sessionInfo.id)
        PlanManager.getPlan(sessionId)
      } else null

    if (null != plan) {
      _cancellableQueryState.update {
        Running.WithPlan(
          message = brandingProvider.value.defaultRunningQueryStateMessage(),
          cancelAction = ::cancelQueryJob,
          plan = plan,
        )
      }
    } else
      _cancellableQueryState.value =
        Running.WithoutPlan(
          message = brandingProvider.value.defaultRunningQueryStateMessage(),
          cancelAction = this::cancelQueryJob,
        )
  }
}
