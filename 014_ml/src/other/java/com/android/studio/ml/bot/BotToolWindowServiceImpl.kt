/*
 * Shows the tool window registered as "StudioBot", then passes queries to whatever collects the
 * two request flows. Each public method logs, shows the window, and only inside the show callback
 * launches an EDT coroutine that emits the request with its indentation trimmed. The flows keep no
 * replay, so a collector must already be subscribed when the emit runs.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.util.getSafeCoroutineScope
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class BotToolWindowServiceImpl(private val project: Project) : BotToolWindowService {
  private val logger = Logger.getInstance(BotToolWindowServiceImpl::class.java)

  /**
   * With no replay or buffer, emit suspends until every current collector takes the value, and a
   * value emitted while nobody collects is dropped.
   */
  private val _stageQueryRequests = MutableSharedFlow<StageQueryRequest>()
  private val _sendQueryRequests = MutableSharedFlow<SendQueryRequest>()

  override val stageQueryRequests = _stageQueryRequests
  override val sendQueryRequests = _sendQueryRequests

  override fun stageQueryInToolWindow(query: String) {
    logger.debug("Request to populate the query bar:\n${query}")

    getToolWindow().show {
      getSafeCoroutineScope(project).launch(Dispatchers.EDT) {
        logger.debug("Emitting stageQuery request...")
        // trimIndent drops blank first and last lines and the shared indentation, e.g. "\n  a\n
        // b\n" becomes "a\nb".
        _stageQueryRequests.emit(StageQueryRequest(query.trimIndent()))
      }
    }
  }

  override fun sendQuery(prompt: Prompt, displayText: String) {
    logger.debug("Request to submit query with display text:\n${displayText}")

    getToolWindow().show {
      getSafeCoroutineScope(project).launch(Dispatchers.EDT) {
        logger.debug("Emitting sendQuery request...")
        _sendQueryRequests.emit(SendQueryRequest(prompt, displayText.trimIndent()))
      }
    }
  }

  private fun getToolWindow(): ToolWindow {
    // Throws IllegalStateException when no tool window with this id is registered for the project.
    return checkNotNull(ToolWindowManager.getInstance(project).getToolWindow("StudioBot")) {
      "Unable to find the Gemini toolwindow"
    }
  }
}
