/*
 * Opens the project config file through AsfpProjectManager, and hides itself whenever no project
 * is open.
 */
package com.android.tools.asfp.actions

import com.android.tools.asfp.project.AsfpProjectManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Action used to open the Asfp project config file. */
class AsfpOpenConfigAction : DumbAwareAction("Open Project Config") {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project =
      e.project
        ?: run {
          // Returning early leaves the action hidden, so actionPerformed only runs with a project,
          // which the requireNotNull call relies on.
          e.presentation.isEnabledAndVisible = false
          return
        }

    val isAsfpProject = true
    e.presentation.isEnabledAndVisible = isAsfpProject

    // Only the two places named here get an icon; in any other place, such as a menu, the icon is
    // cleared to null.
    e.presentation.icon =
      when (e.place) {
        "MainToolbar" -> AllIcons.FileTypes.Config
        "SoongSync" -> AllIcons.FileTypes.Config
        else -> null
      }
  }

  override fun actionPerformed(anActionEvent: AnActionEvent) {
    val project = requireNotNull(anActionEvent.project)
    AsfpProjectManager.getInstance(project).openConfigFile()
  }
}
