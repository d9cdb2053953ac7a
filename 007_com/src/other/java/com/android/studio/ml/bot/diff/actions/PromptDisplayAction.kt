/*
 * Read-only toolbar label that shows the session's current query. It is visible only when the
 * session has entries and either there is just one or transform history is off.
 * SessionBrowseAction needs history on and more than one entry, so with a non-empty session
 * exactly one of the two shows; for example, three entries with history off shows this label.
 */
package com.android.studio.ml.bot.diff.actions

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.diff.TransformSession
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtilCompat
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.util.ui.JBInsets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

class PromptDisplayAction(private val session: TransformSession) : ActionUtilCompat.DecorativeElementWithTextInToolbar(), CustomComponentAction {

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    return JPanel().apply {
      add(JLabel(presentation.text))
      // Padding of 2 above and below and 10 on each side surrounds the label.
      border = EmptyBorder(JBInsets(2, 10, 2, 10))
    }
  }

  /**
   * Copies the latest presentation text into the label made by createCustomComponent, which is the
   * panel's first child.
   */
  override fun updateCustomComponent(component: JComponent, presentation: Presentation) {
    (component.components.firstOrNull() as? JLabel)?.text = presentation.text
  }

  override fun update(e: AnActionEvent) {
    e.presentation.putClientProperty(ActionUtilCompat.SHOW_TEXT_IN_TOOLBAR, true)
    var visible = false
    var displayText: String? = null
    // Size and display query are read under the session lock so both come from the same session
    // state.
    synchronized(session) {
      if (session.isNotEmpty) {
        visible = session.size == 1 || !StudioBotFlags.instance.isTransformHistoryEnabled
        displayText = session.getCurrentIndexedDisplayQuery(30)
      }
    }
    // The label is always disabled because it only displays text.
    e.presentation.isEnabled = false
    e.presentation.isVisible = visible
    e.presentation.text = displayText
  }
}
