package com.android.tools.asfp.run.configs

import com.android.tools.asfp.TestCheckout
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A Soong test configuration runs atest for its module on the host after lunch, and the console shows each result. */
class SoongTestRunConfigurationTest {
  private object Runner : ProgramRunner<Any> {
    override val runnerId = "Run"
  }

  /** A checkout copy with a java_test_host module holding one passing and one failing test. */
  private fun checkoutWithHostTest(): Path {
    val top = TestCheckout.create()
    top.resolve(".asfp-project").writeText("lunch: ${TestCheckout.LUNCH}\nrepo: $top\n")
    val dir = top.resolve("frameworks/libs/greeting/tests")
    dir.resolve("src/greeting").createDirectories().resolve("GreetingTest.java").writeText(
      """
      package greeting;
      public class GreetingTest {
        public void testPasses() {}
        public void testFails() { throw new AssertionError("expected hello"); }
      }
      """.trimIndent())
    dir.resolve("Android.bp").writeText("java_test_host {\n    name: \"GreetingTests\",\n    srcs: [\"src/**/*.java\"],\n}\n")
    return top
  }

  @Test
  fun `a host test module runs through atest and its passing and failing tests are reported`() {
    val top = checkoutWithHostTest()
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
    try {
      fun run(configure: SoongTestRunConfiguration.() -> Unit): Pair<Int?, String> {
        val configuration = SoongTestRunConfigurationType().createTemplateConfiguration(project)
        configuration.isDeviceTest = false
        configuration.moduleName = "GreetingTests"
        configuration.configure()
        val executor = DefaultRunExecutor.getRunExecutorInstance()
        val result = configuration.getState(executor, ExecutionEnvironment(executor, Runner, configuration, project)).execute(executor, Runner)!!
        val handler = result.processHandler!!
        handler.startNotify()
        assertTrue(handler.waitFor(120_000))
        return handler.exitCode to (result.executionConsole as ConsoleViewImpl).text
      }

      val (moduleExit, moduleText) = run {}
      assertTrue("greeting.GreetingTest#testPasses: PASSED" in moduleText, moduleText)
      assertTrue("greeting.GreetingTest#testFails: FAILED" in moduleText, moduleText)
      assertTrue("GreetingTests: Passed: 1, Failed: 1" in moduleText, moduleText)
      assertEquals(1, moduleExit)

      val (methodExit, methodText) = run { className = "greeting.GreetingTest"; methodName = "testPasses" }
      assertTrue("GreetingTests: Passed: 1, Failed: 0" in methodText, methodText)
      assertEquals(0, methodExit)
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `the form lists the test modules whose sources hold the configuration's class`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(checkoutWithHostTest().toString())!!
    try {
      val configuration = SoongTestRunConfigurationType().createTemplateConfiguration(project)
      configuration.className = "greeting.GreetingTest"
      val editor = SoongTestRunConfiguration.SoongTestRunConfigurationSettingsEditor(configuration)
      val model = editor.testModuleComboBox.model
      assertEquals(listOf("GreetingTests"), (0 until model.size).map { model.getElementAt(it) })
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `the run target and atest command line are built from module, class and method, and incomplete targets are refused`() {
    assertEquals(
      listOf("/bin/bash", "-c", "source build/envsetup.sh && lunch t-eng && atest M:a.B#c --x --host"),
      SoongTestRunConfiguration.getAtestCommand("t-eng", "M:a.B#c", listOf("--x"), null),
    )
    assertEquals("atest M --serial=S", SoongTestRunConfiguration.getAtestCommand("t-eng", "M", emptyList(), "S")[2].substringAfter("&& lunch t-eng && "))

    val project = ProjectManager.getInstance().loadAndOpenProject(TestCheckout.create().toString())!!
    try {
      val configuration = SoongTestRunConfigurationType().createTemplateConfiguration(project)
      assertEquals("At least one of module and class must be present.", assertFailsWith<RuntimeConfigurationError> { configuration.checkConfiguration() }.message)
      configuration.moduleName = " M "
      configuration.methodName = "c"
      assertEquals("Method cannot be specified without a class.", assertFailsWith<RuntimeConfigurationError> { configuration.checkConfiguration() }.message)
      configuration.className = "a.B"
      configuration.checkConfiguration()
      assertEquals("M:a.B#c", configuration.runTarget)
      configuration.methodName = " "
      assertEquals("M:a.B", configuration.runTarget)
      assertEquals("M:B", configuration.suggestedName())
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
