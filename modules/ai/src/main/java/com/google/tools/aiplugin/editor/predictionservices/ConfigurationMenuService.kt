/*
 * Builds the status bar widget's next edit prediction menu as a popup of two toggles: one pauses
 * or resumes the project's PredictionService, the other flips the enabled flag of
 * NextEditPredictionSettings. The labels are worked out from the current state each time showMenu
 * runs, so after a choice the menu offers the opposite action when it is reopened.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint

/** The next edit prediction menu of the status bar widget: pause or resume predicting, enable or disable it. */
@Service(Service.Level.PROJECT)
class ConfigurationMenuService(private val project: Project) {
  /** Shows the menu at [point] and returns it; choosing an item runs it. */
  fun showMenu(@Suppress("UNUSED_PARAMETER") dataContext: DataContext, point: RelativePoint): JBPopup {
    val service = PredictionService.getInstance(project)
    val settings = NextEditPredictionSettings.getInstance()
    // linkedMapOf keeps the pause item above the enable item; each action reads its flag again
    // when it is chosen and writes the opposite.
    val items = linkedMapOf<String, () -> Unit>(
      (if (service.isPaused.value) "Resume Next Edit Prediction" else "Pause Next Edit Prediction") to
        { service.setPaused(!service.isPaused.value) },
      (if (settings.isEnabled) "Disable Next Edit Prediction" else "Enable Next Edit Prediction") to
        { settings.isEnabled = !settings.isEnabled },
    )
    // The chooser shows only the labels; getValue maps the chosen label back to its action, which
    // works because the two labels never match.
    val popup = JBPopupFactory.getInstance().createPopupChooserBuilder(items.keys.toList())
      .setTitle("Next Edit Prediction")
      .setItemChosenCallback { items.getValue(it)() }
      .createPopup()
    popup.show(point)
    return popup
  }

  companion object {
    fun getInstance(project: Project): ConfigurationMenuService = project.service()
  }
}
