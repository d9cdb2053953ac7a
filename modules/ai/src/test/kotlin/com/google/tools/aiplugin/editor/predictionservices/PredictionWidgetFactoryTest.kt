/*
 * Turns on the prediction flag and setting, opens a temporary project, builds an IdeStatusBarImpl
 * directly and finds the prediction widget's label by its tooltip prefix. Pausing the
 * PredictionService should then change that tooltip from Ready to Paused. The status bar is
 * disposed and the project closed at the end; stop turns the setting off and puts back default
 * flags so later tests see prediction disabled.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import java.nio.file.Files
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** Next edit prediction's status bar widget: registered, it shows in the status bar and tells when prediction pauses. */
class PredictionWidgetFactoryTest {
  @AfterEach
  fun stop() {
    NextEditPredictionSettings.getInstance().isEnabled = false
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, object : StudioBotFlags {})
  }

  @Test
  fun `the status bar's prediction widget shows ready, then paused`() {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(
      StudioBotFlags::class.java, object : StudioBotFlags { override fun isNextPredictionEnabled() = true })
    NextEditPredictionSettings.getInstance().isEnabled = true
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val app = ApplicationManager.getApplication() as ApplicationImpl
    val statusBar = IdeStatusBarImpl(project, app, app.plugins)
    // single fails when no label, or more than one, carries the prediction tooltip prefix.
    val label = statusBar.components.filterIsInstance<JLabel>().single { it.toolTipText.startsWith("Next Edit Prediction Status") }
    assertEquals("Next Edit Prediction Status: Ready", label.toolTipText)

    PredictionService.getInstance(project).setPaused(true)
    // The tooltip can change after setPaused returns, so this polls for up to 10 seconds, and the
    // empty invokeAndWait lets pending event-thread work run between checks.
    val deadline = System.currentTimeMillis() + 10_000
    while (label.toolTipText != "Next Edit Prediction Status: Paused" && System.currentTimeMillis() < deadline) {
      SwingUtilities.invokeAndWait {}
      Thread.sleep(50)
    }
    // Checked again after the loop, because the loop also ends when the deadline passes.
    assertEquals("Next Edit Prediction Status: Paused", label.toolTipText)
    statusBar.dispose()
    ProjectManager.getInstance().closeProject(project)
  }
}
