/*
 * Exercises the custom transform against two local servers. ModelServer answers model calls,
 * AidaServer forwards to ModelServer's OpenAI-style base URL, and AidaEndpoint is pointed at
 * AidaServer's port. The constructor sets system properties and replaces the AidaEndpoint and
 * StudioBotFlags services before any test runs, so the flags are built with transforms turned on.
 * The test first checks which editor entry points appear for a one-line selection and for a
 * whole-function selection. It then calls the active provider's transform service directly and
 * checks the single edited file it returns.
 */
package com.android.studio.ml.bot.action.transform

import aidaserver.AidaServer
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CustomTransformActionTest {
  /**
   * Port 0 asks for any free port; the chosen port is read back later through port and
   * openAiBaseUrl.
   */
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * This field takes modelServer's base URL, so it must be declared after modelServer, because
   * field initializers run in order.
   */
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)

  init {
    // Each instance points idea.config.path at a fresh temporary folder.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    // The address property is set before AidaEndpoint() is constructed and registered on the next
    // line.
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    // The transforms property is set before AndroidStudioGeminiFlags is constructed and
    // registered, and it is cleared again in stop().
    System.setProperty("studio.flags.studiobot.transforms.enabled", "true")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
  }

  @AfterAll
  fun stop() {
    // Only the property is cleared; the replaced AidaEndpoint and flags services stay registered.
    System.clearProperty("studio.flags.studiobot.transforms.enabled")
    aidaServer.close()
    modelServer.close()
  }

  @Test
  fun `a selection is offered the transform and its intention, and the model's rewrite of the selection is proposed`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val folder = Files.createTempDirectory("project")
    val source = "package demo\n\nfun greet(name: String): String {\n  return \"Hi, \$name\"\n}\n"
    val path = Files.writeString(folder.resolve("Greeter.kt"), source)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor as EditorEx
    val psi = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!!
    // Polls until StudioBot reports that it is available, failing after 30 seconds.
    waitFor { StudioBot.getInstance().isAvailable() }
    val action = ActionManager.getInstance().getAction("CustomTransformAction") as CustomTransformAction
    val event = AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
      when (id) { CommonDataKeys.PROJECT.name -> project; CommonDataKeys.EDITOR.name -> editor; else -> null }
    }

    // One selected line: the action, not the intention (which asks for three lines).
    editor.selectionModel.setSelection(source.indexOf("  return"), source.indexOf("\n}"))
    action.update(event)
    assertTrue(event.presentation.isEnabledAndVisible)
    assertEquals("Transform Selected Code with Gemini...", event.presentation.text)
    // The intention is checked against the PSI file of the editor's own document.
    assertFalse(CustomTransformCodeIntentionAction().isAvailable(project, editor, psi))
    // This selection runs from `fun` to the end of the file. That covers the function's three
    // lines, which makes the intention available.
    editor.selectionModel.setSelection(source.indexOf("fun"), source.length)
    assertTrue(CustomTransformCodeIntentionAction().isAvailable(project, editor, psi))

    // What the action asks of the model once its balloon sends the request.
    val request = TransformRequest.CustomTransform("rename greet to hello", listOf(editor.fileContext()), null)
    // runBlocking waits for the suspending transform, and getOrThrow turns a failed result into a
    // thrown exception.
    val result = runBlocking { ModelProvider.activeModelProvider().transformService.transform(request, project) }.getOrThrow()
    // single() requires exactly one modified file, and the cast fails unless that file is an
    // EditedFile.
    val edited = result.modifiedFiles.single() as ModifiedFile.EditedFile
    assertEquals(file, edited.virtualFile)
    // The stand-in model answers the request (and the selected code) in capitals.
    assertTrue("RENAME GREET TO HELLO" in edited.newContent && "FUN GREET(NAME: STRING)" in edited.newContent, edited.newContent)
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * Checks the condition every 20 ms and fails with "timed out" after 30 000 ms. An exception
   * thrown by the condition propagates at once.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
