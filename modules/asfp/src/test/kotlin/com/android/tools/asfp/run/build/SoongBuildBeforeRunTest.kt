/*
 * Tests the "Soong Build" before-run task on a deploy configuration. Each test gets its own
 * checkout and Device, because JUnit Jupiter creates a new instance per test. close() shuts the
 * project and device after each test. The first test builds Hello before a shell deploy that only
 * succeeds if Hello.jar exists, then shows that a missing target stops the run. The second shows
 * that dismissing the task's dialog leaves the target unset.
 */
package com.android.tools.asfp.run.build

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration
import com.android.tools.asfp.run.configs.SoongDeployRunConfigurationType
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.RunManager
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import device.Device
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** A deploy configuration with the "Soong Build" before-run task runs `m <target>` first; a failed build stops the run. */
class SoongBuildBeforeRunTest {
  /**
   * Serves only as the runner handed to ExecutionEnvironment; it overrides nothing but the runner
   * id.
   */
  private object Runner : ProgramRunner<Any> {
    override fun getRunnerId() = "Run"
  }

  private val top: Path = TestCheckout.create()
  /**
   * The device's build.prop gives it a model and SDK level so adb can list it.
   */
  private val device = Device(createTempDirectory("device").also {
    it.resolve("system").createDirectories().resolve("build.prop").writeText("ro.product.model=Deploy\nro.build.version.sdk=34\n")
  })
  /**
   * Set by each test once its project opens, so close() can close it; it stays null if opening
   * failed.
   */
  private var project: Project? = null

  @AfterEach
  fun close() {
    project?.let { ProjectManager.getInstance().closeProject(it) }
    // The device is closed after the project, so the project is never left open with its device
    // already gone.
    device.close()
  }

  @Test
  fun `the build task builds its target before the run, and a failing build stops the run`() {
    System.setProperty("adb.ports", "${device.port}-${device.port}")
    val project = TestCheckout.openSynced(top).also { project = it }
    // The device must be listed before the run, since the deploy configuration runs against it.
    TestCheckout.waitUntil("adb lists the device") { AndroidDebugBridge.getBridge()!!.devices.isNotEmpty() }
    val console = SoongBuildConsoleView.getInstance(project).console as ConsoleViewImpl
    // Hello's javac output; asserting it absent first proves the before-run task built it.
    val jar = top.resolve("out/soong/.intermediates/packages/apps/Hello/Hello/android_common/javac/Hello.jar")
    assertFalse(jar.exists())

    // A deploy configuration, its before-run task made by the registered provider, as the run configuration editor does.
    val configuration = RunManager.getInstance(project).createConfiguration("deploy", SoongDeployRunConfigurationType::class.java).configuration as SoongDeployRunConfiguration
    configuration.deployMethod = SoongDeployRunConfiguration.DeployMethod.SHELL
    configuration.shellMethod = SoongDeployRunConfiguration.ShellMethod.TEXT
    // The jar path is made relative to the checkout, so the test -f check passes only when the
    // script runs from the checkout root and the jar exists.
    configuration.scriptText = "test -f ${jar.toString().removePrefix("$top/")} && echo deploying the built Hello.jar"
    val provider = BeforeRunTaskProvider.getProvider(SoongBuildBeforeRunTask.ID)!!
    // TARGET builds only the named target; the task must be enabled or the run would skip it.
    val task = provider.createTask(configuration)!!.apply {
      state.command = BuildCommand.TARGET
      state.target = "Hello"
      setEnabled(true)
    }
    configuration.beforeRunTasks = listOf(task)
    // The description joins the command kind with the m command line.
    assertEquals("Target build: m Hello", provider.getDescription(task))

    // A non-null descriptor means the before-run task succeeded and the run started.
    val result = assertNotNull(run(project, configuration))
    assertTrue("Executing Soong build before deploying" in console.text && "Task successful!" in console.text, console.text)
    assertTrue(jar.exists())
    val handler = result.processHandler!!
    handler.startNotify()
    assertTrue(handler.waitFor(60_000))
    assertTrue("deploying the built Hello.jar" in (result.executionConsole as ConsoleViewImpl).text)

    // A target the checkout does not hold fails the build, and the run does not start.
    task.state.target = "Missing"
    // A null result means the run did not start after the failed build.
    assertNull(run(project, configuration))
    // The console keeps the first run's text, so only the failure message is checked here.
    assertTrue("Task failed!" in console.text, console.text)
  }

  @Test
  fun `cancelling the build task's dialog leaves the task unset`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!.also { project = it }
    val configuration = RunManager.getInstance(project).createConfiguration("deploy", SoongDeployRunConfigurationType::class.java).configuration as SoongDeployRunConfiguration
    val provider = BeforeRunTaskProvider.getProvider(SoongBuildBeforeRunTask.ID)!!
    val task = provider.createTask(configuration)!!
    // Headless, the dialog is closed without OK, as by Cancel.
    assertEquals(false, provider.configureTask(DataContext.EMPTY_CONTEXT, configuration, task).blockingGet(0))
    // The task keeps its null target when the dialog is not confirmed.
    assertNull(task.state.target)
  }

  /**
   * Blocks for up to two minutes on the run's future and returns its descriptor, or null when the
   * run did not start.
   */
  private fun run(project: Project, configuration: SoongDeployRunConfiguration) =
    DefaultRunExecutor.getRunExecutorInstance().let { executor ->
      ExecutionUtil.runConfiguration(ExecutionEnvironment(executor, Runner, configuration, project)).get(2, TimeUnit.MINUTES)
    }
}
