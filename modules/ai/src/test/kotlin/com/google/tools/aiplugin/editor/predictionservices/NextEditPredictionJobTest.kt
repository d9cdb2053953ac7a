/*
 * Drives next-edit prediction end to end: with the prediction flag on and a local provider aimed
 * at a ModelServer, an edit to a project file should make PredictionService emit a result, which
 * NextEditPredictorController shows as diff text and applies with its button. Config and system
 * paths point at temporary folders for this run. The flags service is replaced inside the test,
 * and stop closes the server and puts back a flags object with default answers.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class NextEditPredictionJobTest {
  /**
   * Each test instance gets its own server on a free port.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)

  @AfterEach
  fun stop() {
    server.close()
    // Later tests see the default flags again (next-edit prediction off).
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, object : StudioBotFlags {})
  }

  @Test
  fun `after an edit the model's next edit is offered, and applying it changes the file`() = runBlocking<Unit> {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(
      StudioBotFlags::class.java, object : StudioBotFlags { override fun isNextPredictionEnabled() = true })
    // The local provider's data is the server's port, which is how prediction requests reach this
    // server.
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    val folder = Files.createTempDirectory("project")
    val source = Files.writeString(folder.resolve("A.kt"), "fun a() = foo(1)\nfun b() = foo(2)\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(source)!!)!!

    WriteCommandAction.runWriteCommandAction(project) { document.setText("fun a() = bar(1)\nfun b() = foo(2)\n") }

    val controller = NextEditPredictorController(project)
    val success = withTimeout(30_000) {
      // Waits at most 30 seconds for the first event other than Initiated, which can be a Success
      // or a Fail.
      PredictionService.getInstance(project).events.first { it !is PredictionEvent.Initiated }
    }
    // On a Fail its message becomes the assertion message; otherwise the message is null.
    assertEquals(PredictionEvent.Success::class, success::class, (success as? PredictionEvent.Fail)?.message)
    // The button turns on some time after the event, so this polls every 20 ms for up to 5
    // seconds.
    withTimeout(5_000) { while (!controller.apply.isEnabled) kotlinx.coroutines.delay(20) }
    assertEquals("@@ -2,1 +2,1 @@\n-fun b() = foo(2)\n+fun b() = bar(2)", controller.textArea.text)
    controller.apply.doClick()
    // The file is read back from disk, so the applied edit has to reach the saved file, not just
    // the open document.
    assertEquals("fun a() = bar(1)\nfun b() = bar(2)\n", Files.readString(source))
    ProjectManager.getInstance().closeProject(project)
  }
}
