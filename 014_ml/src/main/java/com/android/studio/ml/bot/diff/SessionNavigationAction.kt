/*
 * Represents one popup menu item, built by the browse combo box for each index, that jumps the
 * session to a fixed position.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction

/**
 * A menu item that navigates to a desired session position.
 */
internal class SessionNavigationAction(
  private val session: TransformSession,
  private val position: Int
) : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    var enabled: Boolean
    var visible: Boolean
    var text: String?
    synchronized(session) {
      // A position outside session.indices hides the item; e.g. position 4 in a three-entry
      // session is hidden.
      visible = StudioBotFlags.instance.isTransformHistoryEnabled() &&
                session.size > 1 &&
                position in session.indices
      enabled = visible && !session.hasPendingJobs()
      text = if (visible) session.getIndexedDisplayQuery(position, 50) else null
    }
    e.presentation.isVisible = visible
    e.presentation.isEnabled = enabled
    text?.let { e.presentation.text = it }
  }

  override fun actionPerformed(e: AnActionEvent) {
    synchronized(session) {
      // The index is checked again under the lock because the session may have changed since
      // update; an out-of-range position is logged as an error and the position stays unchanged.
      if (position in session.indices) {
        session.position = position
      } else {
        Logger.getInstance(SessionNavigationAction::class.java)
          .error("Failed to navigate to session position $position!")
      }
    }
  }

  /**
   * SessionBrowseAction's preselect condition reads this to highlight the current entry.
   */
  val isCurrent: Boolean
    get() = position == session.position

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  override fun displayTextInToolbar() = true
}
