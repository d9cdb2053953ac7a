// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.actionButton: a toolbar-style button running an action.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import javax.swing.JButton

/**
 * Runs the action with a copy of its template presentation and an empty data context, and never
 * calls the action's update.
 */
fun Row.actionButton(action: AnAction, actionPlace: String = "ActionButton"): Cell<JButton> {
  val presentation = action.templatePresentation
  val button = JButton(presentation.icon).apply { toolTipText = presentation.text }
  button.addActionListener {
    action.actionPerformed(AnActionEvent(null, DataContext.EMPTY_CONTEXT, actionPlace, presentation.clone(), ActionManager.getInstance(), 0))
  }
  return cell(button)
}
