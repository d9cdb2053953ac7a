package com.android.tools.asfp.run.producers

import com.android.altlang.soong.psi.BlueprintFile
import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.run.contexts.AndroidBpDeployRunLineMarkerContributor
import com.android.tools.asfp.run.contexts.AndroidBpTestRunLineMarkerContributor
import com.android.tools.asfp.run.build.BuildCommand
import com.android.tools.asfp.run.build.SoongBuildBeforeRunTask
import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.intellij.execution.RunManager
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The registered producers make a Soong configuration from the context of an Android.bp module. */
class AndroidBpContextProducerTest {
  private object Runner : ProgramRunner<Any> {
    override val runnerId = "Run"
  }

  private val top: Path = TestCheckout.create().also { it.resolve(".asfp-project").writeText("lunch: ${TestCheckout.LUNCH}\nrepo: $it\n") }
  private var project: Project? = null

  @AfterEach
  fun close() {
    project?.let { ProjectManager.getInstance().closeProject(it) }
  }

  /** The context of the caret on the module type of the first module in [androidBp]. */
  private fun contextAtModule(project: Project, androidBp: String): ConfigurationContext {
    val file = BlueprintFile.parse(project, LocalFileSystem.getInstance().findFileByNioFile(top.resolve(androidBp))!!)
    return ConfigurationContext(file.moduleDefs.first().moduleType)
  }

  @Test
  fun `a test module's context makes a Soong test configuration that runs its tests`() {
    val dir = top.resolve("frameworks/libs/greeting/tests")
    dir.resolve("src/greeting").createDirectories().resolve("GreetingTest.java").writeText(
      "package greeting;\npublic class GreetingTest {\n  public void testPasses() {}\n  public void testFails() { throw new AssertionError(\"expected hello\"); }\n}\n")
    dir.resolve("Android.bp").writeText("java_test_host {\n    name: \"GreetingTests\",\n    srcs: [\"src/**/*.java\"],\n}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!.also { project = it }

    val context = contextAtModule(project, "frameworks/libs/greeting/tests/Android.bp")
    val fromContext = context.configurationsFromContext.single()
    assertTrue(fromContext.isProducedBy(AndroidBpTestContextProducer::class.java))
    val configuration = fromContext.configuration as SoongTestRunConfiguration
    assertEquals("GreetingTests", configuration.name)
    assertEquals("GreetingTests", configuration.moduleName)
    assertFalse(configuration.isDeviceTest)

    // Once added, the configuration is the one made from this context.
    RunManager.getInstance(project).addConfiguration(fromContext.configurationSettings)
    assertEquals(fromContext.configurationSettings, fromContext.producer.findExistingConfiguration(context))

    val executor = DefaultRunExecutor.getRunExecutorInstance()
    val result = ExecutionUtil.runConfiguration(ExecutionEnvironment(executor, Runner, configuration, project)).get(1, TimeUnit.MINUTES)!!
    val handler = result.processHandler!!
    handler.startNotify()
    assertTrue(handler.waitFor(120_000))
    val text = (result.executionConsole as ConsoleViewImpl).text
    assertTrue("greeting.GreetingTest#testPasses: PASSED" in text && "greeting.GreetingTest#testFails: FAILED" in text, text)
  }

  @Test
  fun `the module type decides device or host, and a configuration narrowed to a class is not the module's`() {
    val dir = top.resolve("frameworks/libs/greeting/tests").createDirectories()
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!.also { project = it }
    fun configurationFor(module: String) = run {
      dir.resolve("Android.bp").writeText(module)
      contextAtModule(project, "frameworks/libs/greeting/tests/Android.bp").configurationsFromContext.single().configuration as SoongTestRunConfiguration
    }

    assertTrue(configurationFor("android_test {\n    name: \"DeviceTests\",\n}\n").isDeviceTest)
    assertFalse(configurationFor("java_test {\n    name: \"BothTests\",\n    host_supported: true,\n}\n").isDeviceTest)

    val context = contextAtModule(project, "frameworks/libs/greeting/tests/Android.bp")
    val fromContext = context.configurationsFromContext.single()
    RunManager.getInstance(project).addConfiguration(fromContext.configurationSettings)
    (fromContext.configuration as SoongTestRunConfiguration).className = "greeting.GreetingTest"
    assertEquals(null, fromContext.producer.findExistingConfiguration(context))
  }

  @Test
  fun `an app module's context makes a deploy configuration that builds the app first, and a library gives none`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!.also { project = it }

    val fromContext = contextAtModule(project, "packages/apps/Hello/Android.bp").configurationsFromContext.single()
    assertTrue(fromContext.isProducedBy(AndroidBpDeployContextProducer::class.java))
    val configuration = fromContext.configuration as SoongDeployRunConfiguration
    val task = configuration.beforeRunTasks.single() as SoongBuildBeforeRunTask
    assertEquals(BuildCommand.TARGET to "Hello", task.state.command to task.state.target)

    assertTrue(contextAtModule(project, "frameworks/libs/greeting/Android.bp").configurationsFromContext.isEmpty())
  }

  @Test
  fun `the gutter marks app and test modules with a run marker, and a library with none`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!.also { project = it }
    top.resolve("frameworks/libs/greeting/tests").createDirectories().resolve("Android.bp").writeText("android_test {\n    name: \"DeviceTests\",\n}\n")
    fun markers(androidBp: String, contributor: RunLineMarkerContributor): String? {
      val moduleType = contextAtModule(project, androidBp).psiLocation!!
      return contributor.getInfo(moduleType)?.tooltipProvider?.invoke(moduleType)
    }

    assertEquals("Run 'Hello'", markers("packages/apps/Hello/Android.bp", AndroidBpDeployRunLineMarkerContributor()))
    assertEquals(null, markers("frameworks/libs/greeting/Android.bp", AndroidBpDeployRunLineMarkerContributor()))
    assertEquals("Run 'DeviceTests'", markers("frameworks/libs/greeting/tests/Android.bp", AndroidBpTestRunLineMarkerContributor()))
    assertEquals(null, markers("packages/apps/Hello/Android.bp", AndroidBpTestRunLineMarkerContributor()))
  }
}
