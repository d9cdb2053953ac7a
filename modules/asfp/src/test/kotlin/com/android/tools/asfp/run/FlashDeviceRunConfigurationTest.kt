/*
 * Exercises the Flash Device run configuration end to end. The first test writes an executable
 * flashall script into the checkout that echoes its environment and arguments. It points adb at a
 * Device serving a temporary root, runs the FLASHALL configuration and reads the console. The
 * second test runs the Soong build before-launch task with a full build and reads its console tab.
 */
package com.android.tools.asfp.run

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.asfp.TestCheckout
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.ProjectManager
import device.Device
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A Flash Device configuration runs the checkout's flash tool after lunch, for the device adb lists, with its arguments. */
class FlashDeviceRunConfigurationTest {
  /**
   * Serves only as the runner handed to ExecutionEnvironment and execute; it overrides nothing but
   * the runner id "Run".
   */
  private object Runner : ProgramRunner<Any> {
    override fun getRunnerId() = "Run"
  }

  @Test
  fun `flashall runs in the checkout for the listed device with the configured arguments`() {
    val top = TestCheckout.create()
    // The project file names the lunch target and the repo root; lunch sets the TARGET_PRODUCT
    // that the script echoes as aosp_test.
    top.resolve(".asfp-project").writeText("lunch: ${TestCheckout.LUNCH}\nrepo: $top\n")
    top.resolve("vendor/google/tools").createDirectories().resolve("flashall").apply {
      // The script prints the lunched product, FLASH_NOTE and all its arguments on one line, so a
      // single console check shows both environment and arguments arrived. The escaped dollar
      // signs keep Kotlin from interpolating them.
      writeText("#!/bin/bash\necho \"flashing \$TARGET_PRODUCT with \$FLASH_NOTE: \$*\"\n")
      // The script must be executable to be run directly.
      setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
    }
    val deviceRoot = createTempDirectory("device")
    deviceRoot.resolve("system").createDirectories().resolve("build.prop").writeText("ro.product.model=Flash\nro.build.version.sdk=34\n")
    Device(deviceRoot).use { device ->
      System.setProperty("adb.ports", "${device.port}-${device.port}")
      val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
      try {
        val deadline = System.currentTimeMillis() + 30_000
        // Polls for up to 30 seconds; if no device appears, single() on the next line throws.
        while (AndroidDebugBridge.getBridge()!!.devices.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val serial = AndroidDebugBridge.getBridge()!!.devices.single().serialNumber

        val configuration = FlashDeviceRunConfigurationType().createTemplateConfiguration(project)
        configuration.flashMethod = FlashDeviceRunConfiguration.FlashCommand.FLASHALL.getDisplayName()
        // "a b" is one argument containing a space; the script's $* prints it as a b after
        // --skip-verify.
        configuration.commandArgs = listOf("--skip-verify", "a b")
        // copy keeps the configuration's other environment settings and replaces only the
        // variables map.
        configuration.environmentVariables = configuration.environmentVariables.copy(vars = mapOf("FLASH_NOTE" to "note"))
        val executor = DefaultRunExecutor.getRunExecutorInstance()
        // The state's execute returns a descriptor whose process handler and console are checked
        // below.
        val result = configuration.getState(executor, ExecutionEnvironment(executor, Runner, configuration, project)).execute(executor, Runner)!!
        val handler = result.processHandler!!
        // Output reaches the console only after startNotify on the handler.
        handler.startNotify()
        assertTrue(handler.waitFor(60_000))
        val text = (result.executionConsole as ConsoleViewImpl).text
        // The run configuration adds -s with the listed device's serial before the configured
        // arguments.
        assertTrue("flashing aosp_test with note: -s $serial --skip-verify a b" in text, text)
        assertEquals(0, handler.exitCode)
      } finally {
        ProjectManager.getInstance().closeProject(project)
      }
    }
  }

  @Test
  fun `the Soong build before-launch task builds the checkout after lunch before flashing`() {
    val top = TestCheckout.create()
    top.resolve(".asfp-project").writeText("lunch: ${TestCheckout.LUNCH}\nrepo: $top\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
    try {
      val configuration = FlashDeviceRunConfigurationType().createTemplateConfiguration(project)
      val provider = SoongBuildBeforeRunProvider()
      // createTask returning null fails the test through !!; FULL asks for a whole-checkout build
      // rather than one target.
      val task = provider.createTask(configuration)!!.apply { state.command = BuildCommand.FULL }
      val executor = DefaultRunExecutor.getRunExecutorInstance()
      val environment = ExecutionEnvironment(executor, Runner, configuration, project)
      // executeTask returns whether the build succeeded, asserted after the console text is read.
      val built = provider.executeTask(com.intellij.openapi.actionSystem.DataContext.EMPTY_CONTEXT, configuration, environment, task)
      val tab = com.intellij.openapi.wm.ToolWindowManager.getInstance(project).getToolWindow("Run")!!.contentManager.findContent("Soong Build")
      // The build's output is read from the Run tool window content titled "Soong Build", through
      // the console view that SoongBuildBeforeRunTask.consoleView returns for that content.
      val text = (SoongBuildBeforeRunTask.consoleView.get(tab) as ConsoleViewImpl).text
      assertTrue(built, text)
      assertTrue("Build successful, proceeding to flash!" in text, text)
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
