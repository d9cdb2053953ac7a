/*
 * Defines what a timeline UI needs from its controller: observable state as StateFlows, plus
 * methods for queries, agents, attachments, chunk actions, history and sessions. The companion
 * returns a per-project implementation, picking the chat or agent controller from the response
 * mode. File-level code sets the attachment size limit in megabytes and bytes, and shortens a
 * query text into a title of about 80 characters.
 */
@file:JvmName("ComposeTimelineControllerKt")

package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.ChatSessionAction
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

interface ComposeTimelineController {
  val timelineState: StateFlow<TimelineState>

  val project: Project

  val studioBotFlags: StudioBotFlags

  val queryBoxController: QueryBoxController

  val canClearHistory: Boolean

  /** Lives as long as the shown history: disposed when the history is cleared or the controller is. */
  val historyDisposable: com.intellij.openapi.Disposable

  fun clearHistory()

  val contextDrawerController: ContextDrawerController

  val agentChangesDrawerState: AgentChangesDrawerState?

  val modelIssueState: StateFlow<ModelIssue>

  val deprecationBannerState: StateFlow<DeprecationBannerState>

  fun dismissDeprecated()

  val cancellableQueryState: StateFlow<CancellableQueryState>

  val isAutoScrollEnabled: StateFlow<Boolean>

  val brandingProvider: StateFlow<ProductBrandingProvider>

  val responseMode: ResponseMode

  fun submitUserQuery(
    state: TimelineState.Content,
    modelProvider: ModelProvider,
    queryOverride: String? = null,
  )

  fun submitExternalQuery(
    prompt: Prompt,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  )

  fun sendConfiguredChatQuery(query: String, config: GenerationConfig?)

  fun runAgent(agent: Agent, displayText: String, attachments: List<Blob> = emptyList(), initialPrompt: Prompt? = null)

  fun attachFile(state: TimelineState.Content)

  fun appearanceAnimationCompleted()

  fun registerChunkActions(actions: List<ChunkAction>)

  fun unregisterChunkActions(actions: List<ChunkAction>)

  fun setIsAutoScrollEnabled(enabled: Boolean)

  fun deleteConversation(conversationId: String)

  fun editAndResendQuery(conversationId: String, newQueryText: String?, activeModelProvider: ModelProvider)

  fun onSessionAction(action: ChatSessionAction)

  val canStartNewSession: Boolean

  val canSwitchSession: Boolean

  val currentSessionInfo: StateFlow<SessionInfo?>

  companion object {
    // The when is an expression, so it must cover every ResponseMode; adding a mode fails to
    // compile until it gets a branch here.
    fun getInstance(project: Project, responseMode: ResponseMode): ComposeTimelineController {
      return when (responseMode) {
        ResponseMode.Chat -> ComposeChatTimelineController.getInstance(project)
        ResponseMode.Agent -> ComposeAgentTimelineController.getInstance(project)
      }
    }
  }
}

const val MAX_ATTACHMENT_SIZE_MB = 25

/**
 * Converts the megabyte limit to bytes: 25 * 1024 * 1024 = 26,214,400, which fits in an Int.
 */
private const val MAX_ATTACHMENT_SIZE = MAX_ATTACHMENT_SIZE_MB * 1024 * 1024

private const val TITLE_TARGET_LENGTH = 80

/**
 * Trims [text] and, if it is longer than the target title length, cuts it at the last
 * whitespace near that length, or at the target length if there is none.
 */
internal fun extractTitle(text: String): String {
  val trimmed = text.trim()
  // Text of 80 characters or fewer, including empty or blank input, comes back trimmed and
  // otherwise unchanged.
  if (trimmed.length <= TITLE_TARGET_LENGTH) return trimmed
  var whiteSpaceIndex = -1
  // The scan starts at index 81, or at the last index if that is smaller, and moves backwards. A
  // whitespace found exactly at 81 gives an 81-character title. Index 0 is never checked; after
  // trimming it cannot be whitespace anyway.
  for (i in minOf(TITLE_TARGET_LENGTH + 1, trimmed.length - 1) downTo 1) {
    if (trimmed[i].isWhitespace()) {
      whiteSpaceIndex = i
      break
    }
  }
  // Example: for a 100-character text with spaces only at 70 and 90, the scan from 81 stops at 70,
  // giving a 70-character title. With no whitespace at indices 1 to 81, the title is the first 80
  // characters.
  return if (whiteSpaceIndex > 0) trimmed.take(whiteSpaceIndex) else trimmed.take(TITLE_TARGET_LENGTH)
}
