/*
 * Runs and debugs cc_test modules written into a new checkout. The run test puts a
 * directory-backed Device on adb, runs a device test through the environment the platform builds,
 * and checks the per-case results and exit code parsed from gtest-style output. The debug test
 * builds the host variant through the before-run provider, launches a debug session and drives it
 * to a line breakpoint. It then switches the machine to the device and checks that DAP target
 * resolution finds the device variant under the product out folder without errors.
 */
package com.android.tools.asfp.run.nativetest

import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.targets.DapTargets
import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfigurationType
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.xdebugger.XDebuggerManager
import device.Device
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** A Soong configuration of a cc_test module runs it on the device through atest, and a failing case is reported as failed. */
class NativeTestRunJobTest {
  @Test
  fun `a native test runs on the device and its failing case is reported`() {
    val top = TestCheckout.create()
    top.resolve("frameworks/native/hello/tests").createDirectories().apply {
      // The program imitates gtest output: a RUN line, then an OK or FAILED line per case, with
      // Expected and Actual lines before a failure.
      resolve("hello_test.c").writeText(
        """
        #include <stdio.h>
        static int run(const char *name, int ok) {
          printf("[ RUN      ] %s\n", name);
          if (!ok) printf("Expected: 4\n  Actual: 5\n");
          printf("%s %s (0 ms)\n", ok ? "[       OK ]" : "[  FAILED  ]", name);
          return !ok;
        }
        int main(void) { return run("HelloTest.Adds", 2 + 2 == 4) + run("HelloTest.Multiplies", 2 * 2 == 5) ? 1 : 0; }
        """.trimIndent() + "\n")
      resolve("Android.bp").writeText("cc_test {\n    name: \"hello_native_test\",\n    srcs: [\"hello_test.c\"],\n}\n")
    }
    val deviceRoot = createTempDirectory("device")
    // The build.prop gives the device a model and SDK level.
    deviceRoot.resolve("system").createDirectories().resolve("build.prop").writeText("ro.product.model=Tests\nro.build.version.sdk=34\n")
    Device(deviceRoot).use { device ->
      System.setProperty("adb.ports", "${device.port}-${device.port}")
      val project = TestCheckout.openSynced(top)
      try {
        val deadline = System.currentTimeMillis() + 30_000
        // Waits up to 30 s, polling every 100 ms, for the bridge to list the device.
        while (AndroidDebugBridge.getBridge()!!.devices.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val configuration = SoongTestRunConfigurationType().createTemplateConfiguration(project)
        configuration.moduleName = "hello_native_test"
        configuration.isDeviceTest = true
        // With isDeviceTest set, the cc_test module is classified as a native test.
        assertIs<ModuleKind.NativeTest>(configuration.kind())
        val executor = DefaultRunExecutor.getRunExecutorInstance()
        // Built by ExecutionEnvironmentBuilder, the environment carries the runner the platform
        // picks for this configuration, and execute is given that runner.
        val environment: ExecutionEnvironment = ExecutionEnvironmentBuilder.create(executor, configuration).build()
        val result = configuration.getState(executor, environment).execute(executor, environment.runner)!!
        val handler = result.processHandler!!
        handler.startNotify()
        assertTrue(handler.waitFor(120_000))
        val text = (result.executionConsole as ConsoleViewImpl).text
        // Each case's OK or FAILED line becomes a PASSED or FAILED result keyed by the test name.
        assertTrue("HelloTest.Adds: PASSED" in text, text)
        assertTrue("HelloTest.Multiplies: FAILED" in text, text)
        assertTrue("hello_native_test: Passed: 1, Failed: 1" in text, text)
        // Exit 1 follows from main: run returns 0 for Adds and 1 for Multiplies, and their nonzero
        // sum selects 1.
        assertEquals(1, handler.exitCode)
      } finally {
        ProjectManager.getInstance().closeProject(project)
      }
    }
  }

  @Test
  fun `debugging a host-supported native test builds the variant of its machine and stops at its breakpoint`() {
    val top = TestCheckout.create()
    val source = top.resolve("frameworks/native/hello/tests").createDirectories().resolve("hello_test.c")
    source.writeText("#include <stdio.h>\nint main(void) {\n  int sum = 2 + 2;\n  printf(\"[       OK ] HelloTest.Adds (0 ms)\\n\");\n  return sum != 4;\n}\n")
    // host_supported gives the module a host variant, which the HOST machine below selects.
    source.resolveSibling("Android.bp").writeText("cc_test {\n    name: \"hello_host_test\",\n    host_supported: true,\n    srcs: [\"hello_test.c\"],\n}\n")
    val project = TestCheckout.openSynced(top)
    try {
      val configuration = SoongTestRunConfigurationType().createTemplateConfiguration(project)
      configuration.moduleName = "hello_host_test"
      configuration.machine = NativeTestMachine.HOST
      val executor = DefaultDebugExecutor.getDebugExecutorInstance()
      val environment = ExecutionEnvironmentBuilder.create(executor, configuration).build()
      // The Debug executor's before-run build asks m for the test's host variant, `hello_host_test-host`.
      assertTrue(NativeTestBuildBeforeRunProvider().executeTask(DataContext.EMPTY_CONTEXT, configuration, environment, NativeTestBuildBeforeRunTask()))
      // XDebugger line numbers count from 0, so 4 is the fifth source line, return sum != 4,
      // reached after sum is computed.
      XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(source.toUri().toString(), 4)
      // Blocks up to 60 s for the launch; the session it starts is then the project's only debug
      // session.
      NativeTestDebugLauncher.getInstance(project).launch(configuration, null, environment.executionId).blockingGet(60_000)
      val session = XDebuggerManager.getInstance(project).debugSessions.single()
      try {
        // The launch stops on entry first; resumed, the test stops at its breakpoint (line 5).
        var resumed: Any? = null
        TestCheckout.waitUntil("the test stopped at its breakpoint") {
          val context = session.suspendContext
          val line = context?.activeExecutionStack?.topFrame?.sourcePosition?.line
          if (context != null && context !== resumed && line != 4) session.debugProcess!!.resume(context.also { resumed = it })
          line == 4
        }
      } finally {
        // Stopping in finally ends the session even when the wait fails.
        session.stop()
      }
      // On Device, `hello_host_test-target` builds its device variant, which the launch takes from the product's out folder.
      configuration.machine = NativeTestMachine.DEVICE
      assertTrue(NativeTestBuildBeforeRunProvider().executeTask(DataContext.EMPTY_CONTEXT, configuration, environment, NativeTestBuildBeforeRunTask()))
      // The selection names the module, the device machine and all cases, and is turned into a DAP
      // request.
      val selection = NativeTestSelection("hello_host_test", NativeTestMachine.DEVICE, NativeTestFilter.ALL).toDap()
      // The device ABI follows the host architecture: arm64-v8a on aarch64, x86_64 otherwise.
      val abi = if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"
      // The deviceAbis axis is added to the selection's axes before it is resolved as a launch.
      val resolved = runBlocking { DapTargets.getInstance(project).resolve(selection.copy(axisValues = selection.axisValues + ("deviceAbis" to abi)), DapRequestKind.LAUNCH) }
      // Only error diagnostics count, and their messages are compared so that a failure lists
      // them.
      assertEquals(emptyList(), resolved.diagnostics.filter { it.severity == DapDiagnostic.Severity.ERROR }.map { it.message })
      // The resolved local binary must lie under out/target/product in this checkout.
      assertTrue(resolved.artifact!!.localPath!!.startsWith(top.resolve("out/target/product")), "${resolved.artifact}")
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
