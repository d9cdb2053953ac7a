/*
 * Covers the Soong run configuration with a test handler. The first test writes a java_test_host
 * module with one test method, attaches a test handler for it and runs on the host. It expects
 * atest to report the method as passed. The second test edits the atest arguments in the
 * configuration editor, applies them, and checks that a fresh editor and the handler read from the
 * configuration both see them.
 */
package com.android.tools.asfp.run

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.run.handlers.TestRunConfigurationHandler
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.components.JBTextField
import java.awt.Container
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A Soong run configuration runs its target through its handler: the test handler runs atest on the host after lunch. */
class SoongRunConfigurationTest {
  /**
   * Serves only as the runner handed to ExecutionEnvironment and execute; it overrides nothing but
   * the runner id.
   */
  private object Runner : ProgramRunner<Any> {
    override fun getRunnerId() = "Run"
  }

  @Test
  fun `the test handler runs the target through atest on the host`() {
    val top = TestCheckout.create()
    top.resolve(".asfp-project").writeText("lunch: ${TestCheckout.LUNCH}\nrepo: $top\n")
    val dir = top.resolve("frameworks/libs/greeting/tests")
    dir.resolve("src/greeting").createDirectories().resolve("GreetingTest.java")
      .writeText("package greeting;\npublic class GreetingTest {\n  public void testPasses() {}\n}\n")
    // The module name GreetingTests is the target the handler is created for below.
    dir.resolve("Android.bp").writeText("java_test_host {\n    name: \"GreetingTests\",\n    srcs: [\"src/**/*.java\"],\n}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
    try {
      val configuration = SoongRunConfigurationType().createTemplateConfiguration(project)
      TestRunConfigurationHandler.newHandler(configuration, "GreetingTests", null)
      // With deployment off the test runs on the host, so no device is involved.
      configuration.deployToDevice = false
      val executor = DefaultRunExecutor.getRunExecutorInstance()
      val result = configuration.getState(executor, ExecutionEnvironment(executor, Runner, configuration, project))!!.execute(executor, Runner)!!
      val handler = result.processHandler!!
      handler.startNotify()
      // 120 seconds are allowed because atest builds the module before running it.
      assertTrue(handler.waitFor(120_000))
      val text = (result.executionConsole as ConsoleViewImpl).text
      // atest reports each method as class#method with its result.
      assertTrue("greeting.GreetingTest#testPasses: PASSED" in text, text)
      assertEquals(0, handler.exitCode)
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `atest args applied in the editor are there when the configuration is reopened and run`() {
    val top = TestCheckout.create()
    top.resolve(".asfp-project").writeText("lunch: ${TestCheckout.LUNCH}\nrepo: $top\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
    try {
      val configuration = SoongRunConfigurationType().createTemplateConfiguration(project)
      TestRunConfigurationHandler.newHandler(configuration, "GreetingTests", null)
      // Collects text fields depth first in component order, so an index picks a field by its
      // position in the editor.
      fun textFields(container: Container): List<JBTextField> =
        container.components.flatMap { if (it is JBTextField) listOf(it) else if (it is Container) textFields(it) else emptyList() }
      val editor = configuration.getConfigurationEditor()
      // The editor is filled from the configuration first, as the IDE does before showing it.
      editor.resetFrom(configuration)
      // Test class, test method, command args.
      textFields(editor.component)[2].text = "-v --iterations=2"
      // applyTo writes the fields back into the configuration.
      editor.applyTo(configuration)

      // A new editor reads only from the configuration, so finding the text here shows it was
      // stored, not just left in the first editor.
      val reopened = configuration.getConfigurationEditor()
      reopened.resetFrom(configuration)
      assertEquals("-v --iterations=2", textFields(reopened.component)[2].text)
      // The stored argument text is split on whitespace into separate atest arguments.
      assertEquals(listOf("-v", "--iterations=2"), TestRunConfigurationHandler.importHandlerFrom(configuration).getAtestCommandArgs())
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
