/*
 * Shows a left-arrow button that moves the session one entry back. The button is present only when
 * transform history is on and the session holds more than one entry.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Navigate back action for session navigation.
 */
internal class SessionBackAction(
  private val session: TransformSession
) : DumbAwareAction({ SmlBundle.message("sml.studiobot.diff.back") }, AllIcons.General.ArrowLeft) {

  override fun displayTextInToolbar() = false
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    var visible = false
    var enabled = false
    // Size, hasPrevious and pending jobs are read under the session's lock, so all three see one
    // state; e.g. at the first of three entries the button is visible but disabled.
    synchronized(session) {
      visible = StudioBotFlags.instance.isTransformHistoryEnabled() && session.size > 1
      enabled = visible && session.hasPrevious() && !session.hasPendingJobs()
    }
    e.presentation.isVisible = visible
    e.presentation.isEnabled = enabled
  }

  override fun actionPerformed(e: AnActionEvent) {
    session.moveBack()
  }
}
