/*
 * Runs a cc_binary on a device and debugs a host-supported one on the host. The run test builds
 * the binary with m, waits for a directory-backed Device on adb, and executes the state through
 * SoongNativeBinaryRunRunner with its serial lookup replaced by the one device found. It then
 * reads the program's output and exit code. The debug test builds the host variant, launches it
 * through NativeBinaryDebugLauncher with a device supplier that fails if used, and checks the
 * session's name.
 */
package com.android.tools.asfp.run.runners

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfigurationType
import com.android.tools.asfp.run.nativebinary.NativeBinaryDebugLauncher
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.ProjectManager
import com.intellij.xdebugger.XDebuggerManager
import device.Device
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A Soong configuration of a cc_binary module pushes the built binary to the device and runs it there, its output in the console. */
class SoongNativeBinaryRunJobTest {
  @Test
  fun `a native binary is pushed to the device and run with its arguments`() {
    val top = TestCheckout.create()
    top.resolve("frameworks/native/hello").createDirectories().apply {
      // The program greets its first argument, or nobody when there is none.
      resolve("hello.c").writeText("#include <stdio.h>\nint main(int argc, char **argv) { printf(\"Hello, %s!\\n\", argc > 1 ? argv[1] : \"nobody\"); return 0; }\n")
      resolve("Android.bp").writeText("cc_binary {\n    name: \"hello_native\",\n    srcs: [\"hello.c\"],\n}\n")
    }
    // The device lists an ABI matching the host architecture: arm64-v8a on aarch64, x86_64
    // otherwise.
    val abi = if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"
    val deviceRoot = createTempDirectory("device")
    // Besides the model and SDK level, the build.prop sets the ABI list and ro.debuggable=1.
    deviceRoot.resolve("system").createDirectories().resolve("build.prop")
      .writeText("ro.product.model=Native\nro.build.version.sdk=34\nro.product.cpu.abilist=$abi\nro.debuggable=1\n")
    Device(deviceRoot).use { device ->
      System.setProperty("adb.ports", "${device.port}-${device.port}")
      val project = TestCheckout.openSynced(top)
      try {
        // m returns a pair whose first value is the exit code; 0 means the build succeeded before
        // the run.
        assertEquals(0, TestCheckout.m(top, "hello_native").first)
        val deadline = System.currentTimeMillis() + 30_000
        while (AndroidDebugBridge.getBridge()!!.devices.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // single fails unless exactly one device is listed.
        val serial = AndroidDebugBridge.getBridge()!!.devices.single().serialNumber

        val configuration = SoongTestRunConfigurationType().createTemplateConfiguration(project)
        configuration.moduleName = "hello_native"
        configuration.isDeviceTest = true
        configuration.runAsRoot = false
        configuration.programArgs = listOf("device")
        // A cc_binary module is classified as a device binary, even through the test configuration
        // type.
        assertIs<ModuleKind.DeviceBinary>(configuration.kind())
        // resolveSerial is replaced so the runner uses the serial read above.
        val runner = SoongNativeBinaryRunRunner().apply { resolveSerial = { serial } }
        val executor = DefaultRunExecutor.getRunExecutorInstance()
        // The runner must accept the Run executor for this configuration.
        assertTrue(runner.canRun(executor.id, configuration))
        val environment = ExecutionEnvironment(executor, runner, configuration, project)
        // The runner's result is awaited for up to 120 s, and its descriptor carries the handler
        // and the console.
        val descriptor = runner.execute(environment, configuration.getState(executor, environment)).blockingGet(120_000)!!
        val handler = descriptor.processHandler!!
        assertTrue(handler.waitFor(60_000))
        val text = (descriptor.executionConsole as ConsoleViewImpl).text
        // programArgs device becomes argv[1], hence Hello, device!.
        assertTrue("Hello, device!" in text, text)
        assertEquals(0, handler.exitCode)
      } finally {
        ProjectManager.getInstance().closeProject(project)
      }
    }
  }

  @Test
  fun `debugging a host-supported native binary on the host starts its session on the host`() {
    val top = TestCheckout.create()
    top.resolve("frameworks/native/hello").createDirectories().apply {
      resolve("hello.c").writeText("#include <stdio.h>\nint main(void) { printf(\"Hello, host!\\n\"); return 0; }\n")
      resolve("Android.bp").writeText("cc_binary {\n    name: \"hello_native\",\n    host_supported: true,\n    srcs: [\"hello.c\"],\n}\n")
    }
    val project = TestCheckout.openSynced(top)
    try {
      // hello_native-host names the host variant of the module.
      assertEquals(0, TestCheckout.m(top, "hello_native-host").first)
      val configuration = SoongTestRunConfigurationType().createTemplateConfiguration(project)
      configuration.moduleName = "hello_native"
      configuration.machine = NativeTestMachine.HOST
      // With the HOST machine set, the module is still classified as a device binary.
      assertIs<ModuleKind.DeviceBinary>(configuration.kind())
      // The device supplier throws if called, so a host launch is expected to finish without
      // asking for a device.
      NativeBinaryDebugLauncher.getInstance(project).launch(configuration) { error("No device is connected.") }.blockingGet(60_000)
      val session = XDebuggerManager.getInstance(project).debugSessions.single()
      try {
        // The session name adds (host) to the module name.
        assertEquals("hello_native (host)", session.sessionName)
      } finally {
        session.stop()
      }
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
