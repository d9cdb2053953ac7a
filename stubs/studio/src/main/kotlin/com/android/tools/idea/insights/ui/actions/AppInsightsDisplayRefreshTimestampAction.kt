// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.ui.actions.AppInsightsDisplayRefreshTimestampAction:
// shows when the data was last refreshed.
package com.android.tools.idea.insights.ui.actions

import com.android.tools.idea.insights.ui.Timestamp
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class AppInsightsDisplayRefreshTimestampAction(timestampFlow: Flow<Timestamp>, private val clock: Clock, scope: CoroutineScope) :
  AnAction() {
  private val listeners = mutableListOf<(String) -> Unit>()

  var displayText: String = ""
    private set

  init {
    scope.launch {
      timestampFlow.collect { timestamp ->
        displayText = timestamp.time?.let { "Last refreshed: ${Duration.between(it, clock.instant()).seconds} s ago" } ?: ""
        listeners.forEach { it(displayText) }
      }
    }
  }

  fun onTextChanged(listener: (String) -> Unit) {
    listeners += listener
    listener(displayText)
  }

  override fun actionPerformed(e: AnActionEvent) {}
}
