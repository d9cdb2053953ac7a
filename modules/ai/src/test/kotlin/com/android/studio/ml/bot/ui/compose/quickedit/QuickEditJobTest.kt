/*
 * Runs quick edit end to end against two local servers: ModelServer answers model requests, and
 * AidaServer, given the model server's base URL, is the address AidaEndpoint is told to use. The
 * test registers those services on the application, opens a one-line Kotlin file in a real editor,
 * sends requests through QuickEditInlayManager and QuickEditController, and presses Tab through
 * the editor's shortcut handling to accept the proposal. It checks the document text, then closes
 * the project, clears the endpoint property and stops both servers.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import aidaserver.AidaServer
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.suggestion.SuggestionSessionManager
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.event.KeyEvent
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.Test

/** Quick edit at the caret: the model's change is proposed in the editor, and Tab accepts it into the file. */
class QuickEditJobTest {
  @Test
  fun `the model's change for the request is proposed in the editor and accepted, and an empty request is not sent`() {
    // Port 0 lets each server pick a free port, read back through port; with no chunk delay the
    // answer streams without pauses.
    val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
    val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)
    // Set before AidaEndpoint is replaced, naming the local AIDA server's port.
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    app.replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    app.replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
    // Always sharing context lets the request carry the file's content.
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val folder = Files.createTempDirectory("project")
    val path = Files.writeString(folder.resolve("Greeter.kt"), "fun greet() = \"Hi\"\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // Sizing and validating the editor component must run on the Swing event thread; invokeAndWait
    // blocks until done.
    SwingUtilities.invokeAndWait { editor.component.apply { setSize(800, 600); validate() } }
    // Polls in 20 ms steps until StudioBot reports itself available.
    while (!StudioBot.getInstance().isAvailable()) Thread.sleep(20)
    val manager = QuickEditInlayManager(project, editor)
    var closed = false
    // The callback sets closed, which must have happened once the request finishes.
    val controller = QuickEditController(project, editor, CoroutineScope(Dispatchers.Default)) { closed = true }

    // A request of only spaces makes send return null, so no job starts.
    assertNull(manager.send(controller, "  "))
    // The returned job is joined so the answer has arrived before the checks.
    runBlocking { manager.send(controller, "say hello")!!.join() }

    assertTrue(closed)
    SwingUtilities.invokeAndWait {
      // Both checks run on the event thread: the editor's suggestion session must hold an active
      // suggestion, and the Tab shortcut must be handled.
      assertEquals(true, SuggestionSessionManager.getInstanceOrNull(editor)?.getCurrentSession()?.hasActiveSuggestion())
      assertTrue(ActionManager.getInstance().performEditorShortcut(editor, KeyEvent(editor.contentComponent, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED)))
    }
    // The stand-in model answers in capitals what it was asked, with the file.
    assertTrue("SAY HELLO" in editor.document.text, editor.document.text)
    ProjectManager.getInstance().closeProject(project)
    System.clearProperty(AidaEndpoint.ADDRESS_PROPERTY)
    aidaServer.close()
    modelServer.close()
  }
}
