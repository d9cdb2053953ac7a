package com.android.studio.ml.bot

import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/**
 * Allows other modules to open a Gemini query bar under specific circumstances.
 */
interface BotToolWindowService {
  /**
   * Emits one request per stageQueryInToolWindow call.
   */
  val stageQueryRequests: Flow<StageQueryRequest>
  /**
   * Emits one request per sendQuery call.
   */
  val sendQueryRequests: Flow<SendQueryRequest>

  /**
   * Opens the Gemini tool window and populates the query bar with the given [query], so that the
   * user can optionally modify the prompt before sending it to Gemini.
   */
  fun stageQueryInToolWindow(query: String)

  /**
   * Similar to [stageQueryInToolWindow] but immediately submits the given [prompt] to Gemini,
   * showing [displayText] for it, instead of giving users a chance to review it in the query bar
   * first.
   */
  fun sendQuery(prompt: Prompt, displayText: String)
}
