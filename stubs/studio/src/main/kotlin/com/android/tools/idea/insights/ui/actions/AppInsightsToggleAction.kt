// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.ui.actions.AppInsightsToggleAction: an
// on/off action whose state follows [selectedFlow] and which runs [onToggle] when pressed.
package com.android.tools.idea.insights.ui.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class AppInsightsToggleAction(
  text: String?,
  description: String?,
  icon: Icon?,
  selectedFlow: Flow<Boolean>,
  scope: CoroutineScope,
  private val onToggle: () -> Unit,
) : AnAction(text, description, icon) {
  private val listeners = mutableListOf<(Boolean) -> Unit>()

  var isSelected: Boolean = false
    private set

  init {
    scope.launch {
      selectedFlow.collect { selected ->
        isSelected = selected
        listeners.forEach { it(selected) }
      }
    }
  }

  fun onSelectionChanged(listener: (Boolean) -> Unit) {
    listeners += listener
  }

  override fun actionPerformed(e: AnActionEvent) = onToggle()
}
