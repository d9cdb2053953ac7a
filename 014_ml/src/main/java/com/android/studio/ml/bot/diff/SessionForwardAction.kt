/*
 * Shows a right-arrow button that moves the session one entry forward. The button is present only
 * when transform history is on and the session holds more than one entry.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Navigate forward action for session navigation.
 */
internal class SessionForwardAction(
  private val session: TransformSession
) : DumbAwareAction({ SmlBundle.message("sml.studiobot.diff.forward") }, AllIcons.General.ArrowRight) {

  override fun displayTextInToolbar() = false
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    var visible = false
    var enabled = false
    synchronized(session) {
      visible = StudioBotFlags.instance.isTransformHistoryEnabled() && session.size > 1
      // All checks run under the session's lock for one consistent view; e.g. at the last of three
      // entries the button is visible but disabled because hasNext is false.
      enabled = visible && session.hasNext() && !session.hasPendingJobs()
    }
    e.presentation.isVisible = visible
    e.presentation.isEnabled = enabled
  }

  override fun actionPerformed(e: AnActionEvent) {
    session.moveForward()
  }
}
