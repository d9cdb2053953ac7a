/*
 * Adds an action that opens a new trajectory tab. The action shows only when a feature flag is on.
 * update runs on a background thread, sets the label and applies the flag. actionPerformed makes a
 * fresh TrajectoryVirtualFile and opens it with focus.
 */
package com.android.studio.ml.bot.editor.trajectory

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware

import java.util.concurrent.atomic.AtomicInteger

// Gives each opened trajectory tab a distinct name.
private val counter = AtomicInteger(0)

class TrajectoryOpenAction : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.text = "Open Trajectory on Editor"
    e.presentation.isEnabledAndVisible = StudioBotFlags.getInstance().isTrajectoryUiEnabledInEditorTabs
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a project there is nowhere to open a tab, so the action does nothing.
    val project = e.project ?: return

    // Names run Trajectory 1, Trajectory 2 and so on. Trajectory files compare equal by name, so a
    // new name makes the manager open a new tab instead of reusing one.
    val file = TrajectoryVirtualFile("Trajectory ${counter.incrementAndGet()}")

    FileEditorManager.getInstance(project).openFile(file, true)
  }
}
