/*
 * Tests DocumentElementAction and the KDoc helpers behind it. The class-level setup matches the
 * transform tests: ModelServer and AidaServer run on free ports, AidaEndpoint points at
 * AidaServer, and the flags are rebuilt with transforms on. The first test builds the action with
 * a BotDiffLauncher that only collects each TransformResult, so the proposal is read from that
 * list instead of a diff window. It checks update() outside and inside an element, then the
 * proposed file text. The other two tests call getPrompt, KotlinElementDocumentationInserter and
 * extractDocComment directly and make no model call.
 */
package com.android.studio.ml.bot.action.transform

import aidaserver.AidaServer
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformResult
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.transform.AidaDocumentTransforms.Companion.extractDocComment
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.KotlinElementDocumentationInserter
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileFactory
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DocumentElementActionTest {
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * This field is built after modelServer because it takes that server's base URL.
   */
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)

  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    // The property is set before AndroidStudioGeminiFlags is constructed below, and it is cleared
    // in stop().
    System.setProperty("studio.flags.studiobot.transforms.enabled", "true")
    // The registered flags (other tests put their own in place).
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
  }

  @AfterAll
  fun stop() {
    System.clearProperty("studio.flags.studiobot.transforms.enabled")
    aidaServer.close()
    modelServer.close()
  }

  @Test
  fun `a function at the caret gets the model's KDoc in the proposal, and the caret outside any element offers nothing`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val folder = Files.createTempDirectory("project")
    val source = "package demo\n\nclass Greeter {\n  fun greet(name: String): String = \"Hi, \$name\"\n}\n"
    Files.writeString(folder.resolve("Greeter.kt"), source)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("Greeter.kt"))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // A CopyOnWriteArrayList is used because the launcher may be called on another thread while
    // the test thread polls the list.
    val shown = CopyOnWriteArrayList<TransformResult>()
    // The action takes its BotDiffLauncher as a constructor argument. This launcher records each
    // result and ignores the listeners.
    val action = DocumentElementAction(botDiffLauncher = object : BotDiffLauncher {
      override fun showTransformSession(project: Project, result: TransformResult, listeners: List<com.android.studio.ml.bot.diff.TransformSession.UpdateListener>) { shown += result }
    })
    // The registered action is the same class.
    assertTrue(ActionManager.getInstance().getAction("DocumentElementAction") is DocumentElementAction)
    waitFor { StudioBot.getInstance().isAvailable() }

    // The caret on the package line: no element to document.
    editor.selectionModel.setSelection(3, 3)
    // A fresh event is built for each update, because update() writes to that event's own
    // presentation.
    val outside = event(project, file, editor)
    action.update(outside)
    assertFalse(outside.presentation.isEnabledAndVisible)

    // Adding 2 to the offset of `greet(` puts the caret inside the name, so the function greet is
    // the element. The presentation text checked below confirms this.
    val caret = source.indexOf("greet(") + 2
    editor.selectionModel.setSelection(caret, caret)
    val inside = event(project, file, editor)
    action.update(inside)
    assertTrue(inside.presentation.isEnabledAndVisible)
    assertEquals("Document Element 'greet'", inside.presentation.text)

    // The proposal arrives asynchronously, so it is awaited through the shown list rather than
    // read right after this call.
    action.actionPerformed(inside)

    waitFor { shown.isNotEmpty() }
    // Exactly one shown result is expected, holding exactly one edited file.
    val edited = shown.single().modifiedFiles.single() as ModifiedFile.EditedFile
    assertEquals(file, edited.virtualFile)
    // The stand-in model documents the name, parameter and return type it was asked about; the KDoc takes the
    // function's indentation.
    val expected = source.replace(
      "  fun greet",
      "  /**\n   * Greet.\n   *\n   * @param name the name.\n   * @return the String.\n   */\n  fun greet",
    )
    assertEquals(expected, edited.newContent)
    // The user's file is not touched until the proposal is accepted.
    assertEquals(source, String(file.contentsToByteArray()))
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `an existing KDoc is replaced, not stacked, and the prompt asks to edit it`() {
    // This test uses only PSI built from text; the project is needed only to host PsiFileFactory.
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val text = "class Box {\n  /** Old. */\n  fun open() {}\n\n  fun close() {}\n}\n"
    val psi = PsiFileFactory.getInstance(project).createFileFromText(KotlinLanguage.INSTANCE, text) as KtFile
    val box = psi.declarations.single() as KtClassOrObject
    // The destructuring relies on Box declaring exactly these two functions, in this order.
    val (open, close) = box.declarations.map { it as KtNamedFunction }
    // getPrompt asks to edit when the element already has a doc comment and to add one when it has
    // none.
    assertEquals("Edit documentation for the element named \"open\"", DocumentElementAction.getPrompt(open))
    assertEquals("Add documentation to the element named \"close\"", DocumentElementAction.getPrompt(close))

    KotlinElementDocumentationInserter().insertOrReplaceDocumentation(open, "/**\n * New.\n */")

    assertEquals("class Box {\n  /**\n   * New.\n   */\n  fun open() {}\n\n  fun close() {}\n}\n", psi.text)
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * extractDocComment takes the model's raw answer and the element's name. The three cases cover
   * an unclosed comment, leading text before the comment, and an answer with no comment.
   */
  @Test
  fun `the doc comment is taken from the model's code block, closed at the stop sequence`() {
    // A code block opening the comment: the stop sequence ` */` ended the answer, so it is closed again.
    assertEquals("/**\n * Greet.\n */", "```kotlin\n/**\n * Greet.\n".extractDocComment("greet"))
    // Text before the comment that does not name the element is dropped.
    assertEquals("/** Greets. */", "```\n// Here:\n/** Greets.".extractDocComment("greet"))
    // No doc comment in the answer gives nothing.
    assertNull("```kotlin\nfun greet() {}\n```".extractDocComment("greet"))
  }

  /**
   * Builds a new editor-popup event on each call; keys other than project, file and editor resolve
   * to null.
   */
  private fun event(project: Project, file: VirtualFile, editor: Editor) = AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.VIRTUAL_FILE.name -> file
      CommonDataKeys.EDITOR.name -> editor
      else -> null
    }
  }

  /**
   * Checks the condition every 20 ms and fails with "timed out" after 30 000 ms.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
