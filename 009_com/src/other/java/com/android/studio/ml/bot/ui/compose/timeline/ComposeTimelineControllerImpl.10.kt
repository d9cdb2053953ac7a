/*
 * Turns streamed conversation chunks into a cancellable query state whose status message reflects
 * the current tool call, thought or plain output, and handles loading, creating and switching
 * sessions through SessionManager. Chunks enter through updateQueryStateOnNewResponseChunk, which
 * acts only while the state is Running. Tool calls update the status message and record when they
 * happened. A later tool response may attach the session's plan, then waits so the last tool
 * status stays visible for a minimum time before resetting to the default message. Tools whose
 * handler needs approval are watched by coroutines launched on a MainScope with the injected
 * dispatcher.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.history.SessionManager.User
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.analyze.AnalyzeCurrentFileTool
import com.google.aiplugin.agents.tools.analyze.AnalyzeFileTool
import com.google.aiplugin.agents.tools.plan.CompleteStepTool
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.WriteInitialPlanTool
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.agents.tools.search.FindUsagesTool
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.search.ListDeclarationsInDirectoryTool
import com.google.aiplugin.agents.tools.search.ListFilesTool
import com.google.aiplugin.agents.tools.search.ResolveSymbolTool
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

/**
 * Implementation of the Compose based timeline controller with an underlying session based
 * persistence implementation.
 */
@VisibleForTesting
internal open class ComposeTimelineControllerImpl(
  private val defaultDispatcher: CoroutineDispatcher,
  private val sessionManager: SessionManager,
) : ComposeTimelineController, Disposable {

  private val logger = Logger.getInstance(ComposeTimelineControllerImpl::class.java)
  /**
   * Scope that owns the tool-state listener coroutines; their jobs are collected in
   * toolCallStateListenerJobs.
   */
  private val scope = MainScope()
  @VisibleForTesting
  private val toolCallStateListenerJobs = mutableListOf<Job>()

  // Don't show tool call status for less than this duration before moving on to the next
  // tool/thinking status.
  private val minToolCallStatusDurationMillis =
    StudioBotFlags.NEW_AGENT_UI_TOOL_STATUS_MIN_DURATION.get().inWholeMilliseconds.toInt()
  /**
   * Set when a tool call chunk is handled; while it is null, the next tool response is applied
   * without any delay.
   */
  private var timeOfLastToolCallMs: Long? = null

  /**
   * Holds the latest tool call chunk; any other chunk received while running resets it to null.
   */
  @VisibleForTesting
  override val currentToolCall: MutableStateFlow<SmlConversation.ToolCallChunk?> =
    MutableStateFlow(null)

  /**
   * Chunk handling changes nothing unless this holds a Running state.
   */
  private val _cancellableQueryState =
    MutableStateFlow<CancellableQueryState>(CancellableQueryState.NotRunning)

  /**
   * Starts as TransientSession until a stored or new session replaces it.
   */
  override val currentSession: MutableStateFlow<Session> = MutableStateFlow(TransientSession)

  internal suspend fun updateQueryStateOnNewResponseChunk(chunk: SmlConversation.ResponseChunk) {
    val currentQueryState = _cancellableQueryState.value
    if (currentQueryState !is CancellableQueryState.Running) return

    currentToolCall.value = chunk as? SmlConversation.ToolCallChunk

    if (chunk is SmlConversation.ToolCallChunk) {
      updateQueryStateOnToolCall(chunk.tool, chunk.toolHandler)
      // The timestamp is taken after the status update, so the minimum display time counts from
      // when the tool status was shown.
      timeOfLastToolCallMs = System.currentTimeMillis()
      return
    }
    if (chunk is SmlConversation.ToolCallResponseChunk) {
      val tool = chunk.tool
      // Plan tools arriving while the plan flag is off are logged as errors and dropped without
      // touching the query state.
      if (
        !studioBotFlags.isPlanToolEnabled &&
          (tool is WriteInitialPlanTool || tool is CompleteStepTool)
      ) {
        logger.error(
          "Unexpected tool ${tool.name} while planning mode flag is disabled"
        )
        return
      }
      if (
        studioBotFlags.isPlanToolEnabled &&
          (studioBotFlags.isNewProjectAgentUiPlanEnabled ||
            tool is WriteInitialPlanTool ||
            tool is CompleteStepTool)
      ) {
        // Throws IllegalArgumentException if the current session info has no id.
        val plan = requireNotNull(currentSession.value.sessionInfo.id).let(PlanManager::getPlan)
        if (plan != null) {
          // If a plan is available, a running query state is replaced by a
          // CancellableQueryState.Running.WithPlan carrying it
          _cancellableQueryState.update {
            // Checks again inside update because the state may have left Running between the
            // earlier read and this write.
            if (it is CancellableQueryState.Running) {
              CancellableQueryState.Running.WithPlan(
                statusMessage = brandingProvider.value.defaultRunningQueryStateMessage(),
                onCancelQuery = ::updateQueryStateOnNewResponseChunkCallback,
                plan = plan,
              )
            } else it
          }
        }
      }

      // Snapshot taken before the delay, so the write after the delay can tell whether anything
      // else changed the state in the meantime.
      val currentRunningQueryState =
        _cancellableQueryState.value as? CancellableQueryState.Running ?: return
      // Delay the update to the next state to ensure the last tool call is shown for the
      // minimum duration.
      val delayMs =
        if (timeOfLastToolCallMs == null) 0L
        else
          max(
            0L,
            minToolCallStatusDurationMillis - (System.currentTimeMillis() - timeOfLastToolCallMs!!),
          )
      // For example, with a 2000 ms minimum and a tool call 500 ms ago, this waits 1500 ms; if the
      // call was 3000 ms ago, max clamps the wait to 0.
      delay(delayMs)

      _cancellableQueryState.update { queryState ->
        if (queryState == currentRunningQueryState) {
          // Each Running variant is copied with only the message reset, so a WithPlan state keeps
          // its plan.
          when (currentRunningQueryState) {
            is CancellableQueryState.Running.WithPlan ->
              currentRunningQueryState.copy(
                statusMessage = brandingProvider.value.defaultRunningQueryStateMessage()
              )

            is CancellableQueryState.Running.WithoutPlan ->
              currentRunningQueryState.copy(
                statusMessage = brandingProvider.value.defaultRunningQueryStateMessage()
              )
          }
        } else queryState
      }

      return
    }
    // Combined tool-call-with-response chunks and end-of-message markers leave the status
    // unchanged.
    if (chunk is SmlConversation.ToolCallWithResponseChunk) return
    if (chunk is SmlConversation.EndOfMessage) return
    if (chunk is SmlConversation.ThoughtChunk) {
      updateQueryStateOnThought(chunk)
      return
    }

    // Any other chunk type, such as ordinary response output, resets the status to the branding
    // default.
    updateRunningQueryStateMessage(brandingProvider.value.defaultRunningQueryStateMessage())
  }

  private fun updateQueryStateOnThought(chunk: SmlConversation.ThoughtChunk) {
    // A thought with a header fills it into the thinking template; without one, the generic
    // thinking message is used.
    chunk.header?.let {
      updateRunningQueryStateMessage(
        SmlBundle.message(
          "sml.studiobot.timeline.queryState.isRunning.thinking.template",
          chunk.header,
        )
      )
    } ?: run {
      updateRunningQueryStateMessage(
        SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.thinking.generic")
      )
    }
  }

  private fun updateQueryStateOnToolStateChange(tool: Tool<*>, handler: ToolHandlerWithApproval) {
    // Each launched job is appended to the list; nothing here removes finished jobs.
    toolCallStateListenerJobs +=
      scope.launch(defaultDispatcher) {
        // The controller itself is passed in so the listener can update the query state as the
        // tool's approval state changes.
        updateQueryStateOnToolStateChangeListener(handler, tool, this@ComposeTimelineControllerImpl)
      }
  }

  private fun updateQueryStateOnToolCall(tool: Tool<*>, handler: ToolHandler) {
    // Tools needing approval get their status from the listener instead of the fixed messages
    // below.
    if (handler is ToolHandlerWithApproval) {
      updateQueryStateOnToolStateChange(tool, handler)
      return
    }
    // A tool's own statusMessage takes precedence. Search tools fall back to "searching" and
    // analysis tools to "analyzing". Any other tool without a message returns early, keeping the
    // previous status.
    val toolStatusMessage =
      tool.statusMessage
        ?: when (tool) {
          is FindFilesTool,
          is GrepTool,
          is ListFilesTool,
          is ResolveSymbolTool,
          is FindUsagesTool,
          is ListDeclarationsInDirectoryTool ->
            SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.searching")

          is AnalyzeCurrentFileTool,
          is AnalyzeFileTool ->
            SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.analyzing")

          else -> {
            null
          }
        }
        ?: return

    updateRunningQueryStateMessage(toolStatusMessage)
  }

  private fun getLatestOrCreateSession(user: User): Session {
    // Picks the most recently updated session for this user and response mode. If there is none,
    // or getSession returns null, a new session is created, and creation failure throws
    // IllegalStateException.
    val existingSessionInfo =
      sessionManager
        .availableSessions(user, responseMode)
        .maxByOrNull { it.lastUpdateTimestamp }

    val existingSession =
      if (existingSessionInfo != null) {
        sessionManager.getSession(user, existingSessionInfo)
      } else null

    if (existingSession != null) return existingSession

    return sessionManager.createSession(
      user,
      responseMode = responseMode,
      sessionName = "New ${responseMode.name} Session",
    ) ?: error("Failed to create new session")
  }

  /**
   * Creates a new session and switches to it.
   *
   * Returns whether the switch succeeded; if it did not, the new session is deleted again.
   */
  internal suspend fun switchToNewSession(user: User): Boolean {
    val newSession =
      sessionManager.createSession(
        user,
        responseMode = responseMode,
        sessionName = "New ${responseMode.name} Session",
      ) ?: error("Failed to create new session")
    // The result of the switch decides whether the freshly created session is kept.
    val successfulSwitch = switchSession(newSession)

    if (!successfulSwitch) {
      logger.info("User cancelled new session creation, cleaning up")
      // Deletes the session created above so a cancelled switch leaves no unused session behind.
      sessionManager.deleteSession(user, newSession.sessionInfo)
    }
    return successfulSwitch
  }

  private suspend fun switchSession(user: User, sessionInfo: SessionInfo): Boolean {
    // Resolves the stored session first and throws IllegalStateException if the manager cannot
    // find it.
    val selectedSession =
      sessionManager.getSession(user, sessionInfo) ?: error("Failed to select session")

    return switchSession(selectedSession)
  }

  companion object
}
