/*
 * Starts a ModelServer and an AidaServer in front of it once for the whole class, points the AIDA
 * endpoint service at that server, and restores the registered flags. The tests open a temporary
 * project with one file, place the caret and drive inline completion, either through the editor's
 * completion handler or by calling the provider directly. They check the text shown and inserted,
 * the request built from the caret, the settings that switch completion off, exclusion by a
 * .aiexclude file and how the grey text is shortened as the user types. Settings a test changes
 * are put back, since the class shares one instance and one application.
 */
package com.android.studio.ml.completion

import aidaserver.AidaServer
import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SmlInlineCompletionProviderTest {
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * The AIDA server is given the model server's OpenAI base URL.
   */
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)

  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    // The address property is set before a new AidaEndpoint is put in place as the service.
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    // The registered flags (other tests put their own in place).
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
    // Completion is only offered while the context is shared, as the third test checks.
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
  }

  @AfterAll
  fun stop() {
    aidaServer.close()
    modelServer.close()
  }

  @Test
  fun `typing at a caret shows the model's completion as grey text, and inserting it writes it into the file`() {
    val source = "package demo\n\nfun greet(message: String) {\n  println(mess\n}\n"
    val (project, path, editor) = open("Greeter.kt", source)
    waitFor { StudioBot.getInstance().isAvailable() }
    val handler = onEdt {
      editor.component // the editor's text area, with its inline completion handler
      // "mess" starts at offset 53, so the caret goes to 57, right after it on the unfinished
      // println line.
      editor.caretModel.moveToOffset(source.indexOf("mess\n") + 4)
      InlineCompletion.getHandlerOrNull(editor)!!.also { it.invoke(InlineCompletionEvent.DocumentChange(editor)) }
    }

    // The suggestion arrives asynchronously; a non-null context means the handler is showing one.
    waitFor { handler.context != null }
    val shown = handler.context!!
    assertTrue(shown.provider is SmlInlineCompletionProvider)
    // The stand-in model finishes the word from the file's words and closes the line's bracket.
    assertEquals("age)", shown.textToInsert)
    onEdt { handler.insert() }

    val completed = source.replace("println(mess", "println(message)")
    assertEquals(completed, editor.document.text)
    // The inserted text is checked on disk as well as in the document.
    assertEquals(completed, Files.readString(path))
    assertNull(handler.context)
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `the request holds the text before and after the caret, and who asked`() {
    val source = "val total = sum(a, b)\n"
    val (project, _, editor) = open("Sum.kt", source)
    // "sum(" starts at offset 12, so the caret is at 16, between "(" and "a".
    val caret = source.indexOf("sum(") + 4
    onEdt { editor.caretModel.moveToOffset(caret) }

    val typed = InlineCompletionEvent.DocumentChange(editor).toRequest()!!
    val request = createSmlCompletionRequest(typed, extractCodeCompletionMetadata(typed.event))!!
    assertEquals("val total = sum(", request.prefix)
    assertEquals("a, b)\n", request.suffix)
    assertEquals(MimeType.KOTLIN, request.mimeType)
    // A document change is not a user request, while a direct call on the next lines is.
    assertFalse(request.isUserRequest)
    assertTrue(request.filePath.endsWith("Sum.kt"))
    val direct = InlineCompletionEvent.DirectCall(editor).toRequest()!!
    assertTrue(createSmlCompletionRequest(direct, extractCodeCompletionMetadata(direct.event))!!.isUserRequest)
    ProjectManager.getInstance().closeProject(project)

    // A file of no known language gets no request.
    val (other, _, notes) = open("notes.zzz", "some notes")
    val unknown = InlineCompletionEvent.DocumentChange(notes).toRequest()!!
    assertNull(createSmlCompletionRequest(unknown, extractCodeCompletionMetadata(unknown.event)))
    ProjectManager.getInstance().closeProject(other)
  }

  @Test
  fun `completion is offered only while the user has it on and shares the project's context`() {
    val (project, _, editor) = open("Flags.kt", "val x = 1\n")
    waitFor { StudioBot.getInstance().isAvailable() }
    val provider = InlineCompletionProvider.EP_NAME.extensionList.single { it is SmlInlineCompletionProvider }
    val event = InlineCompletionEvent.DocumentChange(editor)
    val settings = StudioBotAppSettings.getInstance()
    try {
      assertTrue(provider.isEnabled(event))
      // Each setting alone turns completion off: first the completion switch, then context sharing
      // set to NeverShare.
      settings.isCodeCompletionEnabled = false
      assertFalse(provider.isEnabled(event))
      settings.isCodeCompletionEnabled = true
      settings.contextSharingMode = ContextSharingMode.NeverShare
      assertFalse(provider.isEnabled(event))
    } finally {
      settings.isCodeCompletionEnabled = true
      settings.contextSharingMode = ContextSharingMode.AlwaysShare
    }
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `a file that an aiexclude names is not completed, while its neighbour is`() {
    val (project, path, secret) = open("Secret.kt", "val secret = 1\nval copy = sec\n")
    // The .aiexclude file sits next to Secret.kt and names it; Open.kt, with the same text, is not
    // named.
    Files.writeString(path.resolveSibling(".aiexclude"), "Secret.kt\n")
    Files.writeString(path.resolveSibling("Open.kt"), "val secret = 1\nval copy = sec\n")
    // Open.kt was written after the project opened, so the virtual file system is refreshed to
    // find it.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path.resolveSibling("Open.kt"))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val open = FileEditorManager.getInstance(project).selectedTextEditor!!
    waitFor { StudioBot.getInstance().isAvailable() }
    val provider = InlineCompletionProvider.EP_NAME.extensionList.single { it is SmlInlineCompletionProvider }

    // Puts the caret before the final newline, just after "sec", and joins each variant's element
    // texts, with variants separated by "|".
    fun suggestion(editor: Editor): String {
      onEdt { editor.caretModel.moveToOffset(editor.document.textLength - 1) }
      val request = InlineCompletionEvent.DocumentChange(editor).toRequest()!!
      return runBlocking { provider.getSuggestion(request).getVariants().map { it.elements.toList().joinToString("") { e -> e.text } } }
        .joinToString("|")
    }
    // "sec" completes to "ret" in Open.kt, while the excluded file yields no text.
    assertEquals("ret", suggestion(open))
    assertEquals("", suggestion(secret))
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `typing over the grey text's first character keeps the rest of the same suggestion`() {
    // A two-character suggestion, "ab", at suggestion index 2.
    val response = SmlCodeCompletionResponse(emptyList(), null)
    val element = SmlInlineCompletionProvider.SmlInlineCompletionElement(
      "ab", response, 2, Clock.System.now(), "model", CompletionEvent.Trigger.AUTOMATIC, MimeType.KOTLIN)
    val manipulator = SmlInlineCompletionElementManipulator()
    assertTrue(manipulator.isApplicable(element))
    // Dropping "a" keeps the same suggestion index and the very same response object.
    val rest = manipulator.truncateFirstSymbol(element) as SmlInlineCompletionProvider.SmlInlineCompletionElement
    assertEquals("b", rest.text)
    assertEquals(2, rest.suggestionIndex)
    assertTrue(rest.completionResponse === response)
    // After "b", one more truncation still gives an element, and the one after that gives null.
    val empty = manipulator.truncateFirstSymbol(manipulator.truncateFirstSymbol(rest)!!)
    assertNull(empty)
  }

  /**
   * Each call creates its own temporary folder, opens it as a project with the single file open in
   * an editor, and returns that editor.
   */
  private fun open(name: String, text: String): Triple<Project, Path, Editor> {
    val folder = Files.createTempDirectory("project")
    val path = folder.resolve(name)
    Files.writeString(path, text)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    FileEditorManager.getInstance(project).openFile(file, true)
    return Triple(project, path, FileEditorManager.getInstance(project).selectedTextEditor!!)
  }

  /**
   * Runs the action on the Swing event thread and waits for it, so editor and caret changes happen
   * there; an exception thrown by the action reaches the caller wrapped by invokeAndWait.
   */
  private fun <T> onEdt(action: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = action() }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  /**
   * Polls every 20 ms for up to 30 seconds and throws IllegalStateException with "timed out" once
   * the limit has passed.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
