/*
 * Runs journeys from the Journeys editor against real local servers and a device process, and
 * checks the Journeys run configuration and run state. withJourneyEditor builds a one-module
 * Gradle project holding a journey XML. It starts a ModelServer, an AidaServer forwarding to it,
 * and a Device on one free port, in nested use blocks. It opens the split editor, waits for sync
 * and an enabled Run button, and passes the design editor and the device's input_events path to
 * the test. waitFor polls a condition and flushes Compose snapshot notifications, because the
 * tests read the editor model's state values from a plain test thread.
 */
package com.android.studio.ml.journeys

import aidaserver.AidaServer
import androidx.compose.runtime.snapshots.Snapshot
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.journeys.gradle.JourneysRunConfiguration
import com.android.studio.ml.journeys.gradle.JourneysRunConfigurationType
import com.intellij.execution.ExecutionManager
import com.intellij.execution.RunManager
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import device.Device
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class JourneysRunJobTest {
  /**
   * Set to "true" by withJourneyEditor and cleared after each test, so that no test sees the flag
   * another test set.
   */
  private val flag = "studio.flags.journeys.with.gemini.execution"

  @AfterEach
  fun clearFlag() = System.clearProperty(flag).let {}

  /**
   * Checks the condition every 50 ms for at most 60 s. On timeout, check throws
   * IllegalStateException with what() in its message. what() runs only then, so it can read state
   * that is costly or still changing.
   */
  private fun waitFor(what: () -> Any?, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out: ${what()}" }
      Thread.sleep(50)
      // As the editor's Compose window does: the model's writes are applied, so that its derived states see them.
      Snapshot.sendApplyNotifications()
    }
  }

  /** Opens [actions] as a journey in the Journeys editor of a Gradle project with the model and device stand-ins running. */
  private fun withJourneyEditor(actions: List<String>, block: (JourneysEditor, Project, Path) -> Unit) {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty(flag, "true")
    // Binding port 0 gets a free port from the OS. use closes the socket at once, so the Device
    // can bind the same port, and the "p-p" range in adb.ports allows only that port.
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("adb.ports", "$port-$port")
    // settings includes :app and app applies the Android application plugin. Sync can then place
    // the journey under app/src/androidTest/journeys in a module, which the waits below and the
    // third test rely on.
    val dir = Files.createTempDirectory("Shop")
    dir.resolve("settings.gradle.kts").writeText("include(\":app\")\n")
    dir.resolve("app").createDirectories().resolve("build.gradle.kts").writeText("plugins {\n  id(\"com.android.application\")\n}\n")
    val path = dir.resolve("app/src/androidTest/journeys").createDirectories().resolve("Search.xml")
    // Each action becomes one <action> line. For two actions the file has two such lines between
    // <actions> and </actions>, in list order.
    path.writeText("<journey name=\"Search\">\n  <actions>\n" + actions.joinToString("") { "    <action>$it</action>\n" } + "  </actions>\n</journey>\n")
    val root = Files.createTempDirectory("device")
    // Both servers take port 0. The blocks close in reverse: Device, then AidaServer, then
    // ModelServer. A new AidaEndpoint is registered only after ADDRESS_PROPERTY points at the
    // AidaServer's port.
    ModelServer(port = 0, chunkDelayMillis = 0).use { modelServer ->
      AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl).use { aidaServer ->
        System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
        (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
        // The device writes under root; the test later reads root/data/system/input_events.
        Device(root, port).use {
          val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
          val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
          // A null module means sync has not yet attached the file to a module, so the editor is
          // created only after that.
          waitFor({ "the sync" }) { ModuleUtilCore.findModuleForFile(file, project) != null }
          // single fails if no registered provider, or more than one, is a JourneysEditorProvider.
          val provider = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.single { it is JourneysEditorProvider }
          val split = provider.createEditor(project, file) as JourneysSplitEditor
          try {
            // Run must be enabled before block calls runOnDevice. On timeout the tooltip text is
            // what the failure message shows.
            waitFor({ split.designEditor.model.runButtonTooltipText.value }) { split.designEditor.model.isRunButtonEnabled.value }
            block(split.designEditor, project, root.resolve("data/system/input_events"))
          } finally {
            // In finally, so that the editor is disposed and the project closed even when block
            // throws. The editor goes first, while its project is still open.
            Disposer.dispose(split)
            ProjectManager.getInstance().closeProject(project)
          }
        }
      }
    }
  }

  @Test
  fun `Run in the Journeys editor performs each action on the device and marks the action with its step's result`() {
    // Each action is a description, a colon, a tool name and its JSON arguments. The device is
    // expected to record "tap" with "540 120" as "0 touchscreen tap 540 120".
    val actions = listOf("Open the search: adb_shell_input {\"command\": \"tap\", \"args\": \"540 120\"}",
      "Type the query: adb_shell_input {\"command\": \"text\", \"args\": \"cats\"}")
    withJourneyEditor(actions) { editor, _, events ->
      val model = editor.model
      editor.runOnDevice()
      waitFor({ model.testResults.value }) {
        // Both steps must be PASSED, in order, and the run must have stopped. Only then has the
        // device recorded every event that the line below reads.
        model.testResults.value.values.map { it.testStatus } == listOf(TestStatus.PASSED, TestStatus.PASSED) && !model.isRunning.value
      }
      // One line per action, in journey order.
      assertEquals(listOf("0 touchscreen tap 540 120", "0 touchscreen text cats"), Files.readAllLines(events))
    }
  }

  @Test
  fun `a copy of a journey configuration keeps its journey file and module`() {
    // Needs no servers or device: only the template configuration of an empty project is cloned.
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("Shop").toString())!!
    try {
      val configuration = JourneysRunConfigurationType().createTemplateConfiguration(project)
      configuration.journeyFilePath = "/Shop/app/src/androidTest/journeys/Search.xml"
      configuration.moduleName = "Shop.app"
      // The clone must carry both fields, as asserted below.
      val copy = configuration.clone() as JourneysRunConfiguration
      assertEquals("/Shop/app/src/androidTest/journeys/Search.xml", copy.journeyFilePath)
      assertEquals("Shop.app", copy.moduleName)
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `a run that ends while the editor still takes its start leaves Run offered again`() {
    // A long journey takes the editor a while to read again as the run starts.
    withJourneyEditor(List(3000) { "Step $it: adb_shell_input {\"command\": \"fling\"}" }) { editor, project, _ ->
      val settings = RunManager.getInstance(project).createConfiguration("Search", JourneysRunConfigurationType::class.java)
      (settings.configuration as JourneysRunConfiguration).setJourney(editor.file, ModuleUtilCore.findModuleForFile(editor.file, project)!!)
      // Registers the configuration with the project's RunManager before its run events are
      // published.
      RunManager.getInstance(project).addConfiguration(settings)
      // A start that fails at once (a before-run task, a start error) is told right after it is scheduled.
      val executor = DefaultRunExecutor.getRunExecutorInstance()
      val environment = ExecutionEnvironmentBuilder.create(executor, settings.configuration).build()
      val publisher = project.messageBus.syncPublisher(ExecutionManager.EXECUTION_TOPIC)
      // syncPublisher delivers each event to listeners on the calling thread. Scheduled then
      // not-started arrive back to back, while the editor may still be reading the 3000-step
      // journey for the start.
      publisher.processStartScheduled(executor.id, environment)
      publisher.processNotStarted(executor.id, environment)
      // Gives the editor time to finish handling the start. isRunning must then be false, so the
      // not-started event is not lost behind the slower start.
      Thread.sleep(3000)
      assertFalse(editor.model.isRunning.value)
    }
  }
}
