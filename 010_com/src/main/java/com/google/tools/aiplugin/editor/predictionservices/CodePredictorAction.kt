/*
 * Editor action labelled "Predict Next Edit..." that asks the project's PredictionService to
 * predict, but only while the next-prediction flag is on.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

class CodePredictorAction : AnAction("Predict Next Edit...") {
  override fun actionPerformed(e: AnActionEvent) {
    if (!StudioBotFlags.getInstance().isNextPredictionEnabled) return
    // Nothing happens when the event has no editor or the editor has no project.
    e.getData(CommonDataKeys.EDITOR)?.project?.let { PredictionService.getInstance(it).predict() }
  }
}
