/*
 * Runs the README-generation action end to end against two local servers: a ModelServer, whose
 * OpenAI-style base URL is handed to an AidaServer, and the AidaServer, which the AidaEndpoint
 * service is pointed at through a system property. The init block prepares the IDE before any test
 * runs, and the class keeps one instance for the whole run, so both servers live until stop. Each
 * test opens a temporary folder as a project and builds an action event from a hand-made data
 * context. Model availability and the README editor appear asynchronously, so the tests poll for
 * them with waitFor.
 */
package com.android.studio.ml.analysis

import aidaserver.AidaServer
import com.android.studio.ml.Authenticator
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GenerateReadmeActionTest {
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * The AIDA server is given the model server's base URL, so modelServer has to be initialised
   * first; Kotlin initialises properties in declaration order. Both servers are addressed
   * afterwards by the port they report, not by the 0 passed in.
   */
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)

  init {
    // The IDE's settings for this run go into a fresh temporary folder.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    // The address is set before the service is replaced on the next line, so the new AidaEndpoint
    // is constructed while the property already names localhost and the AIDA server's port.
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    // This is set once for the whole class and cleared again in stop.
    System.setProperty("studio.flags.studiobot.readme.generation", "true")
  }

  @AfterAll
  fun stop() {
    // The flag is cleared so that it does not stay set in the JVM for test classes that run later.
    System.clearProperty("studio.flags.studiobot.readme.generation")
    aidaServer.close()
    modelServer.close()
  }

  @Test
  fun `README for a folder with two source files opens the model's answer to both files`() {
    // This setting is application-wide, and this test does not restore it.
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val folder = Files.createTempDirectory("project")
    val src = Files.createDirectories(folder.resolve("src"))
    Files.writeString(src.resolve("Greeter.kt"), "class Greeter { fun greet(name: String) = \"Hi, \$name\" }\n")
    Files.writeString(src.resolve("Counter.kt"), "class Counter { var count = 0 }\n")
    // Opening the temporary folder as the project makes src part of it, so LocalFileSystem can
    // then resolve it.
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val action = ActionManager.getInstance().getAction("GenerateReadmeAction")!!
    // The event selects the src folder, which holds both source files.
    val event = event(project, LocalFileSystem.getInstance().findFileByNioFile(src)!!)
    // Available once the model (the signed-in user's AIDA provider) is ready.
    waitFor { StudioBot.getInstance().isAvailable() }
    // update has to run before actionPerformed, and it must leave the presentation enabled and
    // visible.
    action.update(event)
    assertTrue(event.presentation.isEnabledAndVisible)

    action.actionPerformed(event)

    waitFor { FileEditorManager.getInstance(project).openFiles.any { it.name == "README.md" } }
    // single also checks that exactly one README editor was opened.
    val readme = FileEditorManager.getInstance(project).openFiles.single { it.name == "README.md" }
    // The streamed pieces are joined line by line.
    val text = FileDocumentManager.getInstance().getDocument(readme)!!.text.replace(Regex("\\s+"), " ")
    // The stand-in quotes the last message (the second file's) and counts them: the preamble, then one per file.
    assertTrue(text.contains("GREETER.KT: ``` CLASS GREETER") || text.contains("COUNTER.KT: ``` CLASS COUNTER"), text)
    // Two files give 1 + 2 = 3 messages. The preamble is counted among the 3 but not among the 2
    // attributed to the user.
    assertTrue(text.endsWith("(3 messages received, 2 of them from you.)"), text)
    // The README is shown, not written into the folder.
    assertFalse(Files.exists(src.resolve("README.md")))
    // The project is closed so that it does not stay open for the next test.
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `signed out, the model is not available and the action is not offered`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val event = event(project, LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.basePath!!))!!)
    val action = ActionManager.getInstance().getAction("GenerateReadmeAction")!!
    // logOut is called inside runBlocking because it suspends.
    runBlocking { Authenticator.current().logOut() }
    try {
      // Availability changes asynchronously after sign-out, so the test polls for it.
      waitFor { !StudioBot.getInstance().isAvailable() }
      action.update(event)
      assertFalse(event.presentation.isEnabledAndVisible)
    }
    finally {
      // Signing back in restores availability for the other tests, which share this class instance
      // and its login state.
      runBlocking { Authenticator.current().logIn() }
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `a folder that has a README gives no files, and a folder's files are gathered from its subfolders`() {
    val folder = Files.createTempDirectory("tree")
    Files.writeString(Files.createDirectories(folder.resolve("a/b")).resolve("Deep.kt"), "class Deep\n")
    Files.writeString(folder.resolve("Top.kt"), "class Top\n")
    // The action is created directly, so mapToFiles is tested without an event or a project.
    val action = GenerateReadmeAction()
    // Deep.kt sits two folders down, so the result shows that subfolders are searched recursively.
    // Only files appear in the result, not the folders a and b.
    assertEquals(setOf("Deep.kt", "Top.kt"), action.mapToFiles(file(folder)).map { it.name }.toSet())
    Files.writeString(folder.resolve("README.md"), "# Tree\n")
    // The README was written through java.nio, so the VFS is refreshed to make it visible to
    // mapToFiles.
    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("README.md"))
    // With a README in the folder, the same call now returns no files at all.
    assertEquals(emptyList(), action.mapToFiles(file(folder)))
    // A file's sibling README counts too.
    assertEquals(emptyList(), action.mapToFiles(file(folder.resolve("Top.kt"))))
  }

  /**
   * Refreshing first lets the VFS see files written with java.nio; the !! fails the test if the
   * path cannot be found.
   */
  private fun file(path: Path): VirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!

  /**
   * The data context answers only PROJECT and VIRTUAL_FILE, matched by key name, and returns null
   * for every other key. The place is set to the project view's popup.
   */
  private fun event(project: Project, selected: VirtualFile) = AnActionEvent.createFromDataContext("ProjectViewPopup", null) { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.VIRTUAL_FILE.name -> selected
      else -> null
    }
  }

  /**
   * The condition is checked every 20 ms for up to 30 s, and check throws
   * IllegalStateException("timed out") once the deadline passes. Because the condition is
   * evaluated first, a condition that is already true returns without sleeping.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
