/*
 * Combo-box toolbar action for moving between the entries of a transform session. Its popup lists
 * one SessionNavigationAction per session index and preselects the current one. update decides
 * visibility, enablement and button text from the session while holding its lock.
 */
package com.android.studio.ml.bot.diff.actions

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.diff.TransformSession
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtilCompat
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Condition
import javax.swing.JComponent

class SessionBrowseAction(private val session: TransformSession) : ActionUtilCompat.ComboBoxActionWithTextInToolbar(), DumbAware {

  init {
    popupTitle = SmlBundle.message("sml.studiobot.diff.browse.popup.name")
  }

  override fun update(e: AnActionEvent) {
    var enabled = false
    var visible = false
    var displayText: String? = null

    e.presentation.putClientProperty(ActionUtilCompat.SHOW_TEXT_IN_TOOLBAR, true)

    synchronized(session) {
      // The action is visible only with history on and at least two entries; for example, size 2
      // with history on shows it, while size 1 does not.
      visible = StudioBotFlags.instance.isTransformHistoryEnabled && session.size > 1
      // It is disabled while the session has pending jobs, so no other entry can be picked until
      // they finish.
      enabled = visible && !session.hasPendingJobs()
      displayText = if (session.isEmpty) null else session.getCurrentIndexedDisplayQuery(30)
    }

    e.presentation.isVisible = visible
    e.presentation.isEnabled = enabled
    // When the session is empty no text is computed, and the presentation keeps whatever text it
    // already had.
    displayText?.let { e.presentation.text = it }
  }

  override fun isSmallVariant(): Boolean = false

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun createPopupActionGroup(button: JComponent, dataContext: DataContext): DefaultActionGroup {
    // The group is built each time the popup opens, so it reflects the session's entries at that
    // moment.
    return DefaultActionGroup(session.indices.map { index -> SessionNavigationAction(session, index) })
  }

  override fun getPreselectCondition(): Condition<AnAction> {
    // The popup preselects the entry whose navigation action reports itself as current.
    return Condition { it is SessionNavigationAction && it.isCurrent }
  }
}
