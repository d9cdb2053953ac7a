/*
 * An IDE action that opens the shortcuts dialog for the event's project, shown and enabled only
 * when the event carries a project, with its update run on the event dispatch thread.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

/** Opens the dialog that lists the trace view's keyboard and mouse shortcuts. */
class ViewKeyboardShortcutsAction : AnAction(), DumbAware {
  override fun actionPerformed(e: AnActionEvent) {
    // This return covers an invocation without a project despite update.
    val project = e.project ?: return
    ViewKeyboardShortcutsDialog(project).show()
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT
}
