/*
 * Opens the Gemini settings page for a temporary project with the prediction flag on and a new
 * model picker, clicks the prediction switch and applies the page. The test expects the setting to
 * start off and end on. stop restores default flags and the picker captured when the test instance
 * was built, since both are application-wide services.
 */
package com.google.tools.aiplugin.editor.predictionservices.configuration

import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ChatModelPickerImpl
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotConfigurable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.ProjectManager
import java.awt.Container
import java.nio.file.Files
import javax.swing.AbstractButton
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** Next edit prediction's section of the Gemini settings page: its switch writes the prediction settings. */
class NextEditPredictionConfigurableTest {
  private val application = ApplicationManager.getApplication() as ComponentManagerEx
  /**
   * Taken when the test instance is built so stop can put the application's own picker back.
   */
  private val picker = ChatModelPicker.getInstance()

  @AfterEach
  fun stop() {
    application.replaceRegularServiceInstance(StudioBotFlags::class.java, object : StudioBotFlags {})
    application.replaceRegularServiceInstance(ChatModelPicker::class.java, picker)
  }

  @Test
  fun `with no default model prediction is off until the page's switch turns it on`() {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    // The application's picker lists the models of the providers it first saw; a new one sees this config's: none.
    application.replaceRegularServiceInstance(ChatModelPicker::class.java, ChatModelPickerImpl())
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(
      StudioBotFlags::class.java, object : StudioBotFlags { override fun isNextPredictionEnabled() = true })
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val settings = NextEditPredictionSettings.getInstance()
    // Starts off because the new picker finds no default model.
    assertFalse(settings.isEnabled)

    val page = StudioBotConfigurable(project)
    val component = page.createComponent()
    // reset loads the current settings into the created component before the click, and apply
    // writes the component's state back to the settings.
    page.reset()
    // The switch is found by its label; single fails if it is missing or appears twice.
    component.buttons().single { it.text == "Enable next edit prediction" }.doClick()
    page.apply()

    assertTrue(settings.isEnabled)
    page.disposeUIResources()
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * Collects buttons depth-first through nested containers; a button is also searched inside,
   * since every Swing component is a Container.
   */
  private fun Container.buttons(): List<AbstractButton> =
    components.flatMap { listOfNotNull(it as? AbstractButton) + ((it as? Container)?.buttons() ?: emptyList()) }
}
