// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.ui.AppInsightsToolbar: a row of buttons
// for the actions of a group; toggle actions are toggle buttons, drop-down actions open a menu.
package com.android.tools.idea.insights.ui

import com.android.tools.idea.insights.ui.actions.AppInsightsDisplayRefreshTimestampAction
import com.android.tools.idea.insights.ui.actions.AppInsightsToggleAction
import com.android.tools.idea.insights.ui.actions.TreeDropDownAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JToggleButton
import javax.swing.SwingConstants

/**
 * Buttons are built once from the group's children and never refreshed: no action's update() is
 * called, and every event carries an empty data context. IntelliJ's action toolbars instead update
 * their actions' presentations and take the data context from the target component, which here is
 * only stored.
 */
class AppInsightsToolbar(private val place: String, group: DefaultActionGroup, horizontal: Boolean) : ActionToolbar {
  override val component: JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 2, 2))
  private var target: JComponent? = null

  init {
    for (action in group.getChildren(null)) component.add(buttonFor(action))
  }

  override fun setTargetComponent(component: JComponent?) {
    target = component
  }

  private fun event(action: AnAction) =
    AnActionEvent(null, DataContext.EMPTY_CONTEXT, place, action.templatePresentation, ActionManager.getInstance(), 0)

  private fun buttonFor(action: AnAction): JComponent =
    when (action) {
      is Separator -> JSeparator(SwingConstants.VERTICAL)
      is AppInsightsToggleAction -> JToggleButton(action.templatePresentation.text, action.templatePresentation.icon).apply {
        name = action.templatePresentation.text
        isSelected = action.isSelected
        action.onSelectionChanged { isSelected = it }
        addActionListener { action.actionPerformed(event(action)) }
      }
      is TreeDropDownAction<*, *> -> JButton(action.templatePresentation.text).apply {
        name = action.templatePresentation.text
        addActionListener { action.showMenu(this) }
      }
      is AppInsightsDisplayRefreshTimestampAction -> JLabel().apply { action.onTextChanged { text = it } }
      else -> JButton(action.templatePresentation.text, action.templatePresentation.icon).apply {
        name = action.templatePresentation.text
        addActionListener { action.actionPerformed(event(action)) }
      }
    }
}
