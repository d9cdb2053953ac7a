// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ex.ComboBoxAction: a toolbar button bearing
// the action's text that drops down the popup group's actions (each through its update; the preselected one marked).
package com.intellij.openapi.actionSystem.ex

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Condition
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPopupMenu
import javax.swing.JRadioButtonMenuItem

abstract class ComboBoxAction : AnAction(), CustomComponentAction {
  private var popupTitle: String? = null

  fun setPopupTitle(title: String?) {
    popupTitle = title
  }

  open fun isSmallVariant(): Boolean = true

  protected abstract fun createPopupActionGroup(button: JComponent, dataContext: DataContext): DefaultActionGroup

  protected open fun getPreselectCondition(): Condition<AnAction>? = null

  /**
   * This stub does nothing here, so a shortcut or a direct call shows no popup; the platform's
   * version opens the popup under the button.
   */
  override fun actionPerformed(e: AnActionEvent) {}

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent = JButton(presentation.text).also { button ->
    button.addActionListener {
      val dataContext = DataManager.getInstance().getDataContext(button)
      val popup = JPopupMenu(popupTitle)
      val preselect = getPreselectCondition()
      // A Separator child becomes an empty radio item here, rather than the dividing line the
      // platform shows.
      for (action in createPopupActionGroup(button, dataContext).getChildren(null)) {
        val event = AnActionEvent.createFromDataContext(place, action.templatePresentation.clone(), dataContext)
        action.update(event)
        if (!event.presentation.isVisible) continue
        popup.add(JRadioButtonMenuItem(event.presentation.text, preselect?.value(action) == true).apply {
          isEnabled = event.presentation.isEnabled
          addActionListener { action.actionPerformed(event) }
        })
      }
      popup.show(button, 0, button.height)
    }
  }

  override fun updateCustomComponent(component: JComponent, presentation: Presentation) {
    (component as? JButton)?.text = presentation.text
  }
}
