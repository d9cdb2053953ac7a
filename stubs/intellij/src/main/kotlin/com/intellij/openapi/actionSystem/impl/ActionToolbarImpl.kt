// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.impl.ActionToolbarImpl: a row (or column) of
// buttons, one per action of the group, whose state follows the actions' update twice a second.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer

class ActionToolbarImpl(private val place: String, private val group: ActionGroup, horizontal: Boolean) : ActionToolbar {
  override val component: JComponent = JPanel().apply { layout = BoxLayout(this, if (horizontal) BoxLayout.X_AXIS else BoxLayout.Y_AXIS) }
  private var target: JComponent? = null
  private val buttons = mutableListOf<Pair<AnAction, JButton>>()

  /** The component whose data (its window's project) the actions act on. */
  var targetComponent: JComponent?
    @JvmName("targetComponentValue") get() = target
    @JvmName("assignTargetComponent") set(value) = setTargetComponent(value)

  init {
    for (action in group.getChildren(null)) {
      if (action is Separator) {
        component.add(JSeparator(if (horizontal) SwingConstants.VERTICAL else SwingConstants.HORIZONTAL))
        continue
      }
      val button = ActionButton(action, action.templatePresentation, place, null).apply {
        toolTipText = action.templatePresentation.text
        if (icon == null) text = action.templatePresentation.text
        name = action.templatePresentation.text
        addActionListener {
          val e = event(action)
          action.update(e)
          if (e.presentation.isEnabledAndVisible) action.actionPerformed(e)
        }
      }
      buttons += action to button
      component.add(button)
    }
    Timer(500) { updateButtons() }.start()
  }

  override fun setTargetComponent(component: JComponent?) {
    target = component
  }

  /** The project of the target's window (by its title), else the only open project. */
  private fun project(): Project? {
    val projects = ProjectManager.getInstance().openProjects
    val frame = target?.let { SwingUtilities.getWindowAncestor(it) } as? JFrame
    return projects.firstOrNull { it.name == frame?.title } ?: projects.singleOrNull()
  }

  private fun event(action: AnAction): AnActionEvent {
    val project = project()
    // Other data comes from the DataProviders around the target component.
    val dataContext = DataContext {
      if (it == CommonDataKeys.PROJECT.name) project else com.intellij.ide.DataManager.getInstance().getDataContext(target).getData(it)
    }
    return AnActionEvent(null, dataContext, place, action.templatePresentation.clone(), ActionManager.getInstance(), 0)
  }

  /** Shows, enables and labels each button as its action's update says. */
  fun updateButtons() {
    for ((action, button) in buttons) {
      val e = event(action)
      runCatching { action.update(e) }
      button.isVisible = e.presentation.isVisible
      button.isEnabled = e.presentation.isEnabled
      // A button with a label (an action without an icon) shows the presentation's text, and any icon it gets.
      if (button.icon != null || e.presentation.icon != null) button.icon = e.presentation.icon
      if (!button.text.isNullOrEmpty()) button.text = e.presentation.text
      button.toolTipText = e.presentation.description ?: e.presentation.text
    }
  }
}
