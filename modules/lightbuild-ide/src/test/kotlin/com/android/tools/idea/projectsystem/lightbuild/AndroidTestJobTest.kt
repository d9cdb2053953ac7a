/*
 * Drives an Android test run from end to end. It writes a one-module Lightbuild project, then
 * opens and syncs it through LumeProjectOpenProcessor. It then makes every executor the project
 * asks for an InstrumentingExecutor, so the test command answers with scripted instrumentation
 * lines. A LightbuildAndroidTestRunConfiguration on lib.androidTest then runs for one device. The
 * test checks the task name sent, the exit code and the Run tab text. The sync must finish before
 * the module can be looked up, and the executor provider must be set before the run starts.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.ddmlib.Client
import com.android.ddmlib.IDevice
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectSyncStartupActivity
import com.android.tools.idea.projectsystem.lume.open.LumeProjectOpenProcessor
import com.android.tools.idea.run.AndroidDevice
import com.android.tools.idea.run.DeviceFutures
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.android.sdklib.AndroidVersion
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.modules
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.projectImport.ProjectOpenProcessor
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.melrator.android.cli.LumeExecutor

/** Job: a "Lightbuild Android Test" configuration runs the module's test task for the device; the results show in its Run tab. */
class AndroidTestJobTest {
  /** The daemon's test command as a device would answer it (the daemon stand-in cannot run tests). */
  private class InstrumentingExecutor : LumeExecutor {
    /**
     * Collects every target list passed to test, so the run can be shown to ask for exactly
     * lib:androidTest.
     */
    val tested = mutableListOf<String>()
    override val version = "1.0.0"
    override fun test(targets: List<String>, debug: Boolean, executionOutputListener: ((String) -> Unit)?) {
      tested += targets
      // The first case's status carries an extra current key. The non-null assertion here also
      // smart-casts the listener, so the later calls need none.
      listOf("class=com.example.lib.LibTest", "test=adds", "current=1").forEach { executionOutputListener!!("INSTRUMENTATION_STATUS: $it") }
      // This status-code line is wrapped in terminal escape sequences. Once trimmed, it still does
      // not start with the prefix TaskOutputProcessor matches. The last check of the test expects
      // its text to reach the console anyway.
      executionOutputListener!!("\u001B[32mINSTRUMENTATION_STATUS_CODE: 1\u001B[0m")
      listOf("class=com.example.lib.LibTest", "test=adds").forEach { executionOutputListener("INSTRUMENTATION_STATUS: $it") }
      executionOutputListener("INSTRUMENTATION_STATUS_CODE: 0")
      listOf("class=com.example.lib.LibTest", "test=fails").forEach { executionOutputListener("INSTRUMENTATION_STATUS: $it") }
      // Each case reports code 1 when it starts and a final code when it ends. Class and test are
      // sent again because the processor clears a device's status after every code.
      executionOutputListener("INSTRUMENTATION_STATUS_CODE: 1")
      listOf("class=com.example.lib.LibTest", "test=fails", "stack=java.lang.AssertionError: 1 != 2").forEach { executionOutputListener("INSTRUMENTATION_STATUS: $it") }
      // A line with no known prefix continues the last key, here stack. Trimmed and appended after
      // a newline, it gives "java.lang.AssertionError: 1 != 2\nat
      // com.example.lib.LibTest.fails(LibTest.kt:9)".
      executionOutputListener("\tat com.example.lib.LibTest.fails(LibTest.kt:9)")
      // Code -2, like -1, finishes the case as failed and carries the collected stack.
      executionOutputListener("INSTRUMENTATION_STATUS_CODE: -2")
      listOf("class=com.example.lib.LibTest", "test=skips").forEach { executionOutputListener("INSTRUMENTATION_STATUS: $it") }
      executionOutputListener("INSTRUMENTATION_STATUS_CODE: 1")
      listOf("class=com.example.lib.LibTest", "test=skips").forEach { executionOutputListener("INSTRUMENTATION_STATUS: $it") }
      // Code -3 counts as passed, which is why skips is expected to show as PASSED.
      executionOutputListener("INSTRUMENTATION_STATUS_CODE: -3")
      // INSTRUMENTATION_CODE ends the device's run whatever its value.
      executionOutputListener("INSTRUMENTATION_CODE: -1")
    }
    override fun build(targets: List<String>, executionOutputListener: ((String) -> Unit)?) = Unit
    override fun clean(targets: List<String>, executionOutputListener: ((String) -> Unit)?) = Unit
    override fun query(targets: List<String>, output: String?, executionOutputListener: ((String) -> Unit)?) = Unit
    override fun printVersion() = Unit
    override fun stop() = Unit
    override fun cancel() = Unit
    override fun generateLockFiles(executionOutputListener: ((String) -> Unit)?) = Unit
    override fun help(asJson: Boolean, executionOutputListener: ((String) -> Unit)?) = Unit
  }

  /**
   * A minimal IDevice with no clients and no properties; its serial is the one the Run tab lines
   * are expected to name.
   */
  private val device = object : IDevice {
    override val serialNumber = "127.0.0.1:6520"
    override val abis = listOf("x86_64")
    override val version = AndroidVersion(34)
    override val isRoot = false
    override fun getProperty(name: String): String? = null
    override val clients = emptyArray<Client>()
  }

  @Test
  fun `runs the androidTest task and shows each test's result in the Run tab`() {
    val project = File(Files.createTempDirectory("lightbuild-androidtest").toFile(), "demo")
    File(project, "lib").mkdirs()
    // Points sdk.dir at the temporary folder that holds the project.
    File(project, "local.properties").writeText("sdk.dir=${project.parent}\n")
    File(project, "project.lightbuild.yaml").writeText("project:\n  name: demo\nlume:\n  version: 1.0.0\nmodules: [lib]\n")
    File(project, "lib/lightbuild.yaml").writeText("platform: android\ntype: library\nandroid:\n  namespace: com.example.lib\n")
    val folder = LocalFileSystem.getInstance().findFileByPath(project.path)!!
    val processor = assertIs<LumeProjectOpenProcessor>(ProjectOpenProcessor.getImportProvider(folder))
    val ideProject = runBlocking {
      processor.openProjectAsync(folder, null, false)!!.also {
        // Waits up to 60 seconds for the startup sync, so lib.androidTest exists before it is
        // looked up.
        withTimeout(60_000) { LightbuildProjectSyncStartupActivity.LightbuildProjectSyncStartupActivityService.getInstance(it).await() }
      }
    }
    assertIs<LightbuildProjectSystem>(ideProject.getProjectSystem())
    val executor = InstrumentingExecutor()
    // Every executor request now gets this one InstrumentingExecutor, whose tested list is checked
    // afterwards.
    ideProject.getService(LightbuildInvocationService::class.java).lightbuildExecutorProvider = { _, _, _ -> executor }

    val type = LightbuildAndroidTestRunConfigurationType()
    val configuration = type.configurationFactories.single().createTemplateConfiguration(ideProject) as LightbuildAndroidTestRunConfiguration
    configuration.configurationModule.module = ideProject.modules.single { it.name == "lib.androidTest" }
    val env = ExecutionEnvironment(DefaultRunExecutor.getRunExecutorInstance(), LightbuildAndroidTestProgramRunner(), configuration, ideProject)
    // Gives the run its single device through DeviceFutures.KEY.
    env.putCopyableUserData(DeviceFutures.KEY, DeviceFutures(listOf(AndroidDevice(device))))
    val descriptor = LightbuildAndroidTestRunConfigurationExecutor(env).run(EmptyProgressIndicator())

    // waitFor returns false if the process has not ended within 60 seconds.
    assertTrue(descriptor.processHandler!!.waitFor(60_000))
    assertEquals(listOf("lib:androidTest"), executor.tested)
    // The process exits with 0 even though one case failed; the failure shows only in the results.
    assertEquals(0, descriptor.processHandler!!.getExitCode())
    val shown = (descriptor.executionConsole as AndroidTestSuiteView).text
    assertTrue("PASSED com.example.lib.LibTest.adds on 127.0.0.1:6520" in shown, shown)
    // The continuation line of the stack appears with its tab trimmed, right after the assertion
    // message.
    assertTrue("FAILED com.example.lib.LibTest.fails on 127.0.0.1:6520\njava.lang.AssertionError: 1 != 2\nat com.example.lib.LibTest.fails(LibTest.kt:9)\n" in shown, shown)
    assertTrue("PASSED com.example.lib.LibTest.skips on 127.0.0.1:6520" in shown, shown)
    // Three cases were reported and one failed, so the summary for the device is FAILED.
    assertTrue("Lightbuild Tests on 127.0.0.1:6520: FAILED (3 tests)" in shown, shown)
    assertTrue("INSTRUMENTATION_STATUS_CODE: 1\n" in shown, shown)
    ProjectManager.getInstance().closeProject(ideProject)
  }
}
