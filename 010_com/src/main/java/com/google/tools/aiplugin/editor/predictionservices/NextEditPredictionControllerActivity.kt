/*
 * Startup activity that requests the project's NextEditPredictionController instance once a
 * project opens, but only while the next-prediction flag is on.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity

class NextEditPredictionControllerActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    if (!StudioBotFlags.getInstance().isNextPredictionEnabled) return
    // The default project is a template and not an opened project, so it is skipped.
    if (project == ProjectManager.getInstance().defaultProject) {
      return
    }
    NextEditPredictionController.getInstance(project)
  }
}
