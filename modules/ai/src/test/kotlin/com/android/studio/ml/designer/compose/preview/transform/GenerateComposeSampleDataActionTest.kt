/*
 * Runs the Generate Compose Sample Data editor action end to end and records the transform it
 * would show. At construction, a local model server and an AIDA server that forwards to it are
 * started, the AidaEndpoint is pointed at the AIDA server, and the diff launcher is replaced by
 * one that only appends each result to `shown`. The test opens a one-file project, selects the
 * Composable, checks that the action is hidden until its flag property is set, runs it, and polls
 * `shown`. PER_CLASS gives one instance for all tests, so `init` runs once and the non-static
 * @AfterAll can close both servers.
 */
package com.android.studio.ml.designer.compose.preview.transform

import aidaserver.AidaServer
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.diff.TransformSession
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * Generate Compose Sample Data: behind its flag, the selected Composable is sent to the model with the sample-data
 * instructions, and the model's rewrite opens as a transform session (the model stand-in answers in capitals).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GenerateComposeSampleDataActionTest {
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * The AIDA server takes the model server's openAiBaseUrl as its model base, so it must be built
   * after `modelServer`; requests sent through AIDA reach that server.
   */
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)
  /**
   * `showTransformSession` appends to this list while `waitFor` polls it, possibly from another
   * thread, so a thread-safe list is used.
   */
  private val shown = CopyOnWriteArrayList<TransformResult>()

  /**
   * Ordering matters: ADDRESS_PROPERTY names the AIDA server's port before the new AidaEndpoint
   * instance is created and installed.
   */
  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    app.replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    app.replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
    // The replacement launcher opens no diff; it keeps the result for the assertions and ignores
    // the listeners.
    app.replaceRegularServiceInstance(BotDiffLauncher::class.java, object : BotDiffLauncher {
      override fun showTransformSession(project: Project, result: TransformResult, listeners: List<TransformSession.UpdateListener>) { shown += result }
    })
  }

  @AfterAll
  fun stop() {
    // The flag property is set during the test, so it is cleared here and later tests in the same
    // JVM see the flag off.
    System.clearProperty("studio.flags.compose.generate.sample.data")
    aidaServer.close()
    modelServer.close()
  }

  @Test
  fun `the selected Composable is sent with the sample data request and the answer opens as a transform`() {
    // The query asserted below must contain the selected code, and context sharing is set to
    // AlwaysShare before the action runs.
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    // toRealPath resolves any symbolic links in the temporary path, so the project folder and the
    // file found through LocalFileSystem use the same form of the path.
    val folder = Files.createTempDirectory("project").toRealPath()
    Files.writeString(folder.resolve("Profile.kt"), "package demo\n\n@Composable\nfun UserProfile(user: User) {\n  Text(user.name)\n}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("Profile.kt"))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val text = editor.document.text
    // The selection runs from "@Composable" to the end of the text and leaves out the package
    // line; the query must end with exactly this text.
    editor.selectionModel.setSelection(text.indexOf("@Composable"), text.length)
    // The data context answers only project, file and editor and returns null for every other key,
    // as the "EditorPopup" place would provide.
    val event = AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
      when (id) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.VIRTUAL_FILE.name -> file
        CommonDataKeys.EDITOR.name -> editor
        else -> null
      }
    }
    // Waits up to 30 seconds for StudioBot to report itself available before the action is
    // updated.
    waitFor { StudioBot.getInstance().isAvailable() }
    val action = ActionManager.getInstance().getAction("GenerateComposeSampleDataAction")!!
    // The flag property is not set yet, so the first update must leave the action hidden; the
    // second update, after the property is set, must enable it.
    action.update(event)
    assertFalse(event.presentation.isEnabledAndVisible, "hidden while its flag is off")
    System.setProperty("studio.flags.compose.generate.sample.data", "true")
    action.update(event)
    assertTrue(event.presentation.isEnabledAndVisible)
    action.actionPerformed(event)

    // The result arrives asynchronously, and `single()` then fails if the action produced more
    // than one.
    waitFor { shown.isNotEmpty() }
    val result = shown.single()
    // The request must be a CustomTransform whose query carries the PreviewParameterProvider
    // instruction and ends with the selected Composable.
    val query = (result.originalRequest as TransformRequest.CustomTransform).query
    assertTrue("generate a `PreviewParameterProvider`" in query && query.endsWith("@Composable\nfun UserProfile(user: User) {\n  Text(user.name)\n}\n"), query)
    // Exactly one edited file is expected, and it must be the file that was opened and selected.
    assertEquals(file, (result.modifiedFiles.single() as ModifiedFile.EditedFile).virtualFile)
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * Polls the condition every 20 ms and throws IllegalStateException("timed out") once 30 seconds
   * have passed.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
