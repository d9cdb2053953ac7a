package com.android.studio.ml.journeys

import aidaserver.AidaServer
import com.android.studio.ml.aida.AidaEndpoint
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import device.Device
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class JourneysRunJobTest {
  private val flag = "studio.flags.journeys.with.gemini.execution"

  @AfterEach
  fun clearFlag() = System.clearProperty(flag).let {}

  private fun waitFor(what: () -> Any?, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out: ${what()}" }
      Thread.sleep(50)
    }
  }

  @Test
  fun `Run in the Journeys editor performs each action on the device and marks the action with its step's result`() {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty(flag, "true")
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("adb.ports", "$port-$port")
    val dir = Files.createTempDirectory("Shop")
    dir.resolve("settings.gradle.kts").writeText("include(\":app\")\n")
    dir.resolve("app").createDirectories().resolve("build.gradle.kts").writeText("plugins {\n  id(\"com.android.application\")\n}\n")
    val path = dir.resolve("app/src/androidTest/journeys").createDirectories().resolve("Search.xml")
    path.writeText("<journey name=\"Search\">\n  <actions>\n" +
      "    <action>Open the search: adb_shell_input {\"command\": \"tap\", \"args\": \"540 120\"}</action>\n" +
      "    <action>Type the query: adb_shell_input {\"command\": \"text\", \"args\": \"cats\"}</action>\n  </actions>\n</journey>\n")
    val root = Files.createTempDirectory("device")
    ModelServer(port = 0, chunkDelayMillis = 0).use { modelServer ->
      AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl).use { aidaServer ->
        System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
        (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
        Device(root, port).use {
          val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
          val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
          waitFor({ "the sync" }) { ModuleUtilCore.findModuleForFile(file, project) != null }
          val provider = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.single { it is JourneysEditorProvider }
          val split = provider.createEditor(project, file) as JourneysSplitEditor
          val model = split.designEditor.model
          try {
            waitFor({ model.runButtonTooltipText.value }) { model.isRunButtonEnabled.value }
            split.designEditor.runOnDevice()
            waitFor({ model.testResults.value }) {
              model.testResults.value.values.map { it.testStatus } == listOf(TestStatus.PASSED, TestStatus.PASSED) && !model.isRunning.value
            }
          } finally {
            Disposer.dispose(split)
            ProjectManager.getInstance().closeProject(project)
          }
        }
      }
    }
    assertEquals(listOf("0 touchscreen tap 540 120", "0 touchscreen text cats"), Files.readAllLines(root.resolve("data/system/input_events")))
  }
}
