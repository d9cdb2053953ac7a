/*
 * Shows a combo-box label for the current session entry. Clicking it opens a popup with one
 * SessionNavigationAction per session index and preselects the item whose position matches the
 * current one. It appears only when transform history is on and the session has more than one
 * entry. It is disabled while jobs are pending.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Condition
import javax.swing.JComponent

/**
 * A text label that drops down a session navigation menu.
 */
internal class SessionBrowseAction(
  private val session: TransformSession) : ComboBoxAction(), DumbAware {

  init {
    setPopupTitle(SmlBundle.message("sml.studiobot.diff.browse.popup.name"))
  }

  override fun isSmallVariant(): Boolean = false
  override fun displayTextInToolbar(): Boolean = true
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    var enabled: Boolean
    var visible: Boolean
    var text: String?
    synchronized(session) {
      visible = StudioBotFlags.instance.isTransformHistoryEnabled() && session.size > 1
      enabled = visible && !session.hasPendingJobs()
      text = if (session.isEmpty()) null else session.getCurrentIndexedDisplayQuery(30)
    }
    e.presentation.isVisible = visible
    e.presentation.isEnabled = enabled
    text?.let { e.presentation.text = it }
  }

  override fun createPopupActionGroup(
    button: JComponent,
    dataContext: DataContext
  ): DefaultActionGroup =
    DefaultActionGroup(session.indices.map {
      SessionNavigationAction(session, it)
    })
  override fun getPreselectCondition() =
    Condition<AnAction> { it is SessionNavigationAction && it.isCurrent }
}
