/*
 * Lets the user clear the chat's history from the tool window's title bar: the platform calls
 * update to decide whether the action shows, which asks the visibility lambda, and a click passes
 * the work to the caller's coroutine scope.
 */
package com.android.studio.ml.bot.action

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The chat tool window's "Clear History" title action: shown while [isVisible] holds; [onAction] runs in [coroutineScope]. */
class ClearHistoryAction(
  private val coroutineScope: CoroutineScope,
  private val isVisible: () -> Boolean,
  private val onAction: suspend () -> Unit,
) : AnAction("Clear History", "Clear the chat's history", AllIcons.Actions.GC), DumbAware {
  /**
   * Update runs on the event thread, so isVisible is always called there.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isVisible()
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Launch returns at once, so the click ends before clearing finishes in the scope.
    coroutineScope.launch { onAction() }
  }
}
