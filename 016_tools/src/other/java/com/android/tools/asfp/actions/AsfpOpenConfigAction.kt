/*
 * Action that asks the current project's AsfpProjectManager to open its config file, and is
 * enabled and visible only when a project is present.
 */
package com.android.tools.asfp.actions

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.project.AsfpProjectManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

@StabilityInferred(parameters = 0)
class AsfpOpenConfigAction : DumbAwareAction("Open Project Config") {
  override fun actionPerformed(e: AnActionEvent) {
    // requireNotNull throws if no project is set; update hides the action in that case, so it is
    // normally not reachable without one.
    AsfpProjectManager.getInstance(requireNotNull(e.project)).openConfigFile()
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    e.presentation.setEnabledAndVisible(true)
    // Only the MainToolbar and SoongSync places get the config icon; any other place gets no icon.
    e.presentation.icon = when (e.place) {
      "MainToolbar" -> {
        AllIcons.FileTypes.Config
      }
      "SoongSync" -> {
        AllIcons.FileTypes.Config
      }
      else -> null
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

}
