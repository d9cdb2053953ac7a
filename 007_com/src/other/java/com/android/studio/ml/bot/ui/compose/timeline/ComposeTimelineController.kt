package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for interacting with a StudioBot compose-based timeline. This is the entry point
 * for all user intent actions such as submitting a new query or selecting the appearance trigger.
 */
interface ComposeTimelineController {

  /** The observable state of the timeline, which is responsible for what content is rendered. */
  val timelineState: StateFlow<TimelineState>

  /** True if the history can be cleared. */
  val canClearHistory: Boolean

  /** Project context for the timeline. */
  val project: Project

  /** The current StudioBot feature flags */
  val studioBotFlags: StudioBotFlags

  /** Controllers for query box events */
  val queryBoxController: QueryBoxController

  /** Controller for context drawer logic */
  val contextDrawerController: ContextDrawerController

  /** Model issue state. */
  val modelIssueState: StateFlow<ModelIssue>

  /** Retrieves the preferred response mode - streaming or single-shot */
  val responseMode: ResponseMode

  /** State of the banner shown when the model has been deprecated */
  val deprecatedBannerState: StateFlow<DeprecatedBannerState>

  /**
   * This returns nothing, so callers see the outcome of dismissing only through the exposed state
   * flows, such as deprecatedBannerState, and not through a result value.
   */
  fun dismissDeprecated()

  /** Event for when a cancellable query is created or completed. */
  val cancellableQueryState: StateFlow<CancellableQueryState>

  /** Event used to control auto scroll for the timeline */
  val isAutoScrollEnabled: StateFlow<Boolean>

  /** Submit a user request to studio-bot */
  fun submitUserQuery(state: TimelineState.Content, modelProvider: ModelProvider)

  /** Submit an externally constructed request to Studio Bot */
  fun submitExternalQuery(
    prompt: Prompt,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  )

  /**
   * Submit a user request to studio-bot with an optional custom generation configuration
   */
  fun sendConfiguredChatQuery(
    query: String,
    config: GenerationConfig?
  )

  /** Run an agent */
  fun runAgent(
    agent: Agent,
    displayText: String,
    attachments: List<Blob> = emptyList(),
  )

  /** Attach file(s) to the current studio-bot query */
  fun attachFile(state: TimelineState.Content)

  /** Studio-bot timeline has been added to the window and the appearance animation has completed. */
  fun appearanceAnimationCompleted()

  /** Registers chunk actions. */
  fun registerChunkActions(actions: List<ChunkAction>)

  /** Unregister chunk actions. */
  fun unregisterChunkActions(actions: List<ChunkAction>)

  /**
   * isAutoScrollEnabled is exposed only as a read-only StateFlow, so callers change it through
   * this setter rather than by assigning a value to the flow.
   */
  fun setIsAutoScrollEnabled(enabled: Boolean)

  /** Deletes a conversation by ID. */
  fun deleteConversation(conversationId: String)
}
