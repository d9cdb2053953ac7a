/*
 * Checks that the Soong test configuration's editor saves a module typed into its text field. The
 * editor is reset from a new template configuration, the field is set, and applyTo writes it back,
 * all on the Swing event thread.
 */
package com.android.tools.asfp.run.configs

import com.android.tools.asfp.TestCheckout
import com.intellij.openapi.project.ProjectManager
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The Soong test configuration's fragmented editor: a module typed into it is what OK saves. */
class SoongTestRunConfigurationEditorTest {
  @Test
  fun `the module typed in the editor is saved to the configuration`() {
    val project = TestCheckout.openSynced(TestCheckout.create())
    try {
      val configuration = SoongTestRunConfigurationType().createTemplateConfiguration(project)
      val editor = configuration.getConfigurationEditor()
      // Swing components are touched only on the event dispatch thread, and invokeAndWait blocks
      // until all three steps finish before the assertion reads the module.
      SwingUtilities.invokeAndWait {
        editor.resetFrom(configuration)
        editor.testModuleTextField.text = "Hello"
        editor.applyTo(configuration)
      }
      assertEquals("Hello", configuration.moduleName)
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
