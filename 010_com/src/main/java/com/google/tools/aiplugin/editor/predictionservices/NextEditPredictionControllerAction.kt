/*
 * Opens a Next Edit Prediction Controller dialog for the event's project, but only while the
 * next-prediction flag is enabled.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class NextEditPredictionControllerAction : AnAction("Next Edit Prediction Controller") {
  /**
   * The action's update step runs on a background thread, not the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
  override fun actionPerformed(e: AnActionEvent) {
    if (!StudioBotFlags.getInstance().isNextPredictionEnabled) return
    // Each invocation builds a new non-modal dialog, so several can be open at once.
    e.project?.let { NextEditPredictorController(it).show() }
  }
}
