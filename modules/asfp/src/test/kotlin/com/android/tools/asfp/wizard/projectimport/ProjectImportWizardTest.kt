/*
 * Runs the three-step import wizard on the Swing thread against a temporary checkout. The first
 * attempt uses a template with an empty lunch target, which the configure step refuses. The second
 * uses TestCheckout.LUNCH, after which flags and environment variables are typed into the last
 * step. Once the wizard finishes, the test reads the written .asfp-project, finds the opened
 * project by its base path and waits for its first sync to succeed. The private helpers walk the
 * Swing component tree to reach the template editor and the text fields.
 */
package com.android.tools.asfp.wizard.projectimport

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.config.AsfpProjectTemplate
import com.android.tools.asfp.config.deserializeProjectConfig
import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.projectSystem.AsfpSyncEvents
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.toolwindow.SoongSyncContent
import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.android.tools.asfp.wizard.projectimport.step.ConfigureProjectStep
import com.android.tools.asfp.wizard.projectimport.step.CustomizeBuildConfigStep
import com.android.tools.asfp.wizard.projectimport.ui.EnvironmentVariablesTextField
import com.intellij.ui.components.JBTextField
import com.android.tools.asfp.wizard.projectimport.step.SelectWorkspaceStep
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.android.tools.idea.wizard.model.ModelWizard
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.EditorTextField
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The import wizard on a checkout: an empty lunch target keeps it on the configure step; a set one writes the project's
 *  `.asfp-project` and opens the project. */
class ProjectImportWizardTest {
  @Test
  fun `the wizard refuses an empty lunch target and imports the checkout with a set one`() {
    // Points the IDE config path at a new temporary directory; the property is JVM-wide.
    System.setProperty("idea.config.path", createTempDirectory("config").toString())
    val top = TestCheckout.create()
    val projectsDir = createTempDirectory("projects")
    // The expected project directory below is this location plus the checkout's folder name.
    com.intellij.ide.RecentProjectsManager.getInstance().lastProjectCreationLocation = projectsDir.toString()

    val model = ProjectImportModel(null)
    model.localRepo = top.toString()
    // Formatting the template with an empty string leaves its lunch target empty.
    model.templateContent = AsfpProjectTemplate.DEFAULT_TEMPLATE.format("")
    // lateinit, because the wizard is built inside invokeAndWait but used after it returns.
    lateinit var wizard: ModelWizard
    SwingUtilities.invokeAndWait {
      wizard = ModelWizard.Builder().addStep(SelectWorkspaceStep(model)).addStep(ConfigureProjectStep(model)).addStep(CustomizeBuildConfigStep(model)).build()
      wizard.start()
      // goForward returns false when it only moves on to another step, and true once the last step
      // completes the import.
      assertEquals(false, wizard.goForward())
    }
    val projectDir = Path.of(model.projectDirectory)
    assertEquals(projectsDir.resolve(top.fileName), projectDir)

    // The configure step's template editor, found by a depth-first search of the step's
    // components.
    val editor = editorOf(wizard.currentComponent)
    SwingUtilities.invokeAndWait {
      // With an empty lunch target, goForward throws instead of returning, and the editor's
      // tooltip names the problem.
      val refused = assertFailsWith<IllegalStateException> { wizard.goForward() }
      assertEquals("Wizard dialog contains invalid fields", refused.message)
      assertEquals("Template content is malformed", editor.toolTipText)
      // Nothing is written while the step is invalid, so the project directory must not exist yet.
      assertTrue(Files.notExists(projectDir))

      // Fills the same template with the test checkout's lunch target.
      editor.text = AsfpProjectTemplate.DEFAULT_TEMPLATE.format(TestCheckout.LUNCH)
      // Back and forward again: the rebuilt editor shows the edited text the import uses.
      wizard.goBack()
      assertEquals(false, wizard.goForward())
      assertEquals(model.templateContent, editorOf(wizard.currentComponent).text)
      // Variables the model already holds show in the field of the next step, and typing more keeps them.
      model.environmentVars = mapOf("KEPT" to "held")
      assertEquals(false, wizard.goForward())
      // The Customize Build Config step: build flags and environment variables for m.
      componentsOf(wizard.currentComponent).filterIsInstance<JBTextField>().first().text = " -k   --skip-soong-tests "
      val envField = componentsOf(wizard.currentComponent).filterIsInstance<EnvironmentVariablesTextField>().single()
      assertEquals("KEPT=held", envField.text)
      // Entries are KEY=value pairs joined by ';', so the field then reads
      // KEPT=held;WIZARD_NOTE=typed.
      envField.text += ";WIZARD_NOTE=typed"
      assertEquals(true, wizard.goForward())
    }

    val config = deserializeProjectConfig(projectDir.resolve(".asfp-project").readText())
    assertEquals(TestCheckout.LUNCH, config.lunch)
    // SOONG_PARTIAL_COMPILE was typed neither in the field nor in the model, yet it must appear in
    // the written environment.
    assertEquals("true", config.buildConfig.env["SOONG_PARTIAL_COMPILE"])
    assertEquals("typed", config.buildConfig.env["WIZARD_NOTE"])
    assertEquals("held", config.buildConfig.env["KEPT"])
    assertEquals(listOf("-k", "--skip-soong-tests"), config.buildConfig.flags)
    // single fails if no open project, or more than one, has this directory as its base path.
    val project = ProjectManager.getInstance().openProjects.single { Path.of(it.basePath!!) == projectDir }
    // The checkout the config names (its repo: is moved into the project's settings once read).
    assertEquals(top, getAndroidBuildTopPath(project))
    // Opening it syncs it, and that first sync succeeds.
    TestCheckout.waitUntil("the first sync ended") {
      // The result must have left UNKNOWN and the scheduler must be idle; otherwise the assertion
      // below could read a sync still in progress.
      AsfpSyncEvents.getLastSyncResult(project) != SyncResult.UNKNOWN && !SoongJobScheduler.getInstance(project).isBusy
    }
    // The sync console's text becomes the failure message, so a failed sync shows its log.
    val log = (SoongSyncContent.getInstance(project).rootConsole.console as ConsoleViewImpl).text
    assertEquals(SyncResult.SUCCESS, AsfpSyncEvents.getLastSyncResult(project), log)
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * Depth-first, with each component listed before its children; a non-container contributes only
   * itself.
   */
  private fun componentsOf(component: java.awt.Component): List<java.awt.Component> =
    listOf(component) + ((component as? Container)?.components.orEmpty().flatMap { componentsOf(it) })

  /**
   * Searches the children in order and returns the first editor found, either as a direct child or
   * inside a child's subtree. It fails with "no template editor" when there is none.
   */
  private fun editorOf(component: Container): EditorTextField =
    component.components.firstNotNullOfOrNull { it as? EditorTextField ?: (it as? Container)?.let(::editorOfOrNull) }
      ?: error("no template editor")

  /**
   * The same search as editorOf, but returning null, so the recursion can move on to the next
   * child.
   */
  private fun editorOfOrNull(component: Container): EditorTextField? =
    component.components.firstNotNullOfOrNull { it as? EditorTextField ?: (it as? Container)?.let(::editorOfOrNull) }
}
