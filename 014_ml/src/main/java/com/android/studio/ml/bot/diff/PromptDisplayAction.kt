/*
 * Shows the current query of a TransformSession as a disabled text label in the diff toolbar. The
 * component is a padded panel holding one JLabel, and updateCustomComponent copies the
 * presentation text into that first label. update runs on a background thread, reads the session
 * under its lock and hides the label while the session is empty.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DecorativeElement
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.util.ui.JBInsets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

class PromptDisplayAction(private val session: TransformSession): DecorativeElement(), CustomComponentAction {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    val panel = JPanel()
    panel.add(JLabel(presentation.text))
    panel.border = EmptyBorder(JBInsets(2, 10, 2, 10))
    return panel
  }

  override fun updateCustomComponent(component: JComponent, presentation: Presentation) {
    (component.components.firstOrNull() as? JLabel)?.text = presentation.text
  }

  override fun update(e: AnActionEvent) {
    var isVisible = false
    var text: String? = null
    // Locking the session keeps the size check and the query read consistent with each other.
    synchronized(session) {
      if (session.isNotEmpty()) {
        // With one entry the label always shows; with two or more it shows only when transform
        // history is disabled.
        isVisible = session.size == 1 || !StudioBotFlags.instance.isTransformHistoryEnabled
        text = session.getCurrentIndexedDisplayQuery(30)
      }
    }
    // The label only displays text and never acts.
    e.presentation.isEnabled = false
    e.presentation.isVisible = isVisible
    e.presentation.text = text
  }

  override fun displayTextInToolbar(): Boolean {
    return true
  }
}
