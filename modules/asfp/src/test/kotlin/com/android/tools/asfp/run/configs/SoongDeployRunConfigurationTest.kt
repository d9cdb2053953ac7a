/*
 * Exercises the Soong deploy configuration end to end and through its static helpers. The first
 * test opens a checkout as a project with a directory-backed Device on adb, sets up a shell-text
 * deploy, passes one variable through the editor and runs it. It then reads the console for
 * variables coming from lunch, the project file and the editor. The second test builds command
 * lines directly, runs a script file to see how options reach it, and walks checkConfiguration
 * through each refusal. Every project opened is closed in a finally block, so a failed assertion
 * does not leave it open.
 */
package com.android.tools.asfp.run.configs

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.asfp.TestCheckout
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.ProjectManager
import device.Device
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import com.intellij.execution.configurations.RuntimeConfigurationError
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A Soong deploy configuration run with a shell text runs it after lunch in the checkout, for the device adb lists. */
class SoongDeployRunConfigurationTest {
  /**
   * Minimal runner that only supplies an id; the tests call getState and execute themselves
   * instead of going through the runner's own execution.
   */
  private object Runner : ProgramRunner<Any> {
    override fun getRunnerId() = "Run"
  }

  @Test
  fun `the shell text runs in the checkout and its output shows in the console`() {
    val top = TestCheckout.create()
    // The project file names the lunch target and repo root, and its build_config env sets
    // DEPLOY_NOTE, which the echoed line must show as from-config.
    top.resolve(".asfp-project").writeText("lunch: ${TestCheckout.LUNCH}\nrepo: $top\nbuild_config:\n  env:\n    DEPLOY_NOTE: from-config\n")
    val deviceRoot = createTempDirectory("device")
    // The device reports its model and SDK level from this build.prop under its root directory.
    deviceRoot.resolve("system").createDirectories().resolve("build.prop").writeText("ro.product.model=Deploy\nro.build.version.sdk=34\n")
    // The Device is closed by use only after the finally block has closed the project.
    Device(deviceRoot).use { device ->
      System.setProperty("adb.ports", "${device.port}-${device.port}")
      val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
      try {
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 100 ms for up to 30 s until the bridge lists a device; on timeout the loop
        // simply ends and the test continues.
        while (AndroidDebugBridge.getBridge()!!.devices.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)

        val configuration = SoongDeployRunConfigurationType().createTemplateConfiguration(project)
        configuration.deployMethod = SoongDeployRunConfiguration.DeployMethod.SHELL
        configuration.shellMethod = SoongDeployRunConfiguration.ShellMethod.TEXT
        // The dollar signs are escaped so Kotlin leaves them for the shell, which expands
        // TARGET_PRODUCT after lunch, DEPLOY_NOTE, GREETING and pwd; the assertion expects
        // aosp_test, from-config, from-dialog and the checkout root, in that order.
        configuration.scriptText = "echo \"deploying \$TARGET_PRODUCT \$DEPLOY_NOTE \$GREETING in \$(pwd)\""
        // A variable set in the editor's environment field (as its dialog's OK sets it) reaches the command.
        val editor = configuration.getConfigurationEditor()
        editor.environmentTextField.updateUserVars(mapOf("GREETING" to "from-dialog"))
        // applyTo copies the editor's state, the environment field included, into the
        // configuration; without it GREETING would not be set for the run.
        editor.applyTo(configuration)
        val executor = DefaultRunExecutor.getRunExecutorInstance()
        // The state is built and executed directly; execute can return null, hence the !!.
        val result = configuration.getState(executor, ExecutionEnvironment(executor, Runner, configuration, project)).execute(executor, Runner)!!
        val handler = result.processHandler!!
        // startNotify starts the handler's notifications so its attached console receives the
        // output; waitFor then blocks up to 60 s and returns false on timeout.
        handler.startNotify()
        assertTrue(handler.waitFor(60_000))
        val text = (result.executionConsole as ConsoleViewImpl).text
        // The whole console text is the failure message, so a mismatch shows what was printed.
        assertTrue("deploying aosp_test from-config from-dialog in $top" in text, text)
        assertEquals(0, handler.exitCode)
      } finally {
        ProjectManager.getInstance().closeProject(project)
      }
    }
  }

  @Test
  fun `a script file runs under its interpreter with each option as its own argument, and missing files are reported`() {
    val dir = createTempDirectory("deploy")
    // The script prints every argument it receives wrapped in arg[...], one per line.
    val script = dir.resolve("deploy.sh").apply { writeText("for a in \"\$@\"; do echo \"arg[\$a]\"; done\n") }
    val commandLine = SoongDeployRunConfiguration.createCommandLineForFile(dir.toString(), mapOf("A" to "1"), script.toString(), "/bin/bash", listOf("two words", "x"))
    val process = commandLine.withRedirectErrorStream(true).createProcess()
    // "two words" comes back as a single argument, so options are passed as separate arguments and
    // are not split on spaces.
    assertEquals("arg[two words]\narg[x]\n", process.inputStream.bufferedReader().readText())
    // A text runs after lunch in one shell line, its arguments appended.
    assertEquals(
      "/bin/bash -c source build/envsetup.sh && lunch t-eng && adb -s S sync system",
      SoongDeployRunConfiguration.createCommandLineForText("/w", "t-eng", emptyMap(), SoongDeployRunConfiguration.AdbCommand.ADB_SYNC.createCommand("S"), listOf("system")).toString(),
    )

    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    try {
      val configuration = SoongDeployRunConfigurationType().createTemplateConfiguration(project)
      configuration.deployMethod = SoongDeployRunConfiguration.DeployMethod.SHELL
      configuration.shellMethod = SoongDeployRunConfiguration.ShellMethod.FILE
      configuration.scriptFile = dir.resolve("missing.sh").toString()
      // When the script path does not exist, checkConfiguration throws a RuntimeConfigurationError
      // with this message.
      assertEquals("Script file is not valid or does not exist.", assertFailsWith<RuntimeConfigurationError> { configuration.checkConfiguration() }.message)
      configuration.scriptFile = script.toString()
      configuration.shellInterpreter = "/no/such/shell"
      assertEquals("Shell interpreter is not valid or does not exist.", assertFailsWith<RuntimeConfigurationError> { configuration.checkConfiguration() }.message)
      configuration.shellInterpreter = "/bin/bash"
      // With an existing script and interpreter, checkConfiguration returns without throwing.
      configuration.checkConfiguration()
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
