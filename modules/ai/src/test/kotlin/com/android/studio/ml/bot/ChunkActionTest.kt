/*
 * Runs the chat's code-block actions in real projects opened from temporary folders. For insert at
 * cursor, insertAtCursor writes and opens a file, moves the caret, parses the answer with
 * BotCodeParserImpl as the chat does, runs the action with a project-only event, and waits for the
 * document to change. The insert-into-new-file test runs the action on the JSON chunk field and
 * waits for the new file to be opened. Both actions are handed the class's scope, and waitFor
 * polls because their effects appear asynchronously.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.BotCodeParserImpl
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.jupiter.api.Test

/** The actions on an answer's code block: the code goes where the user asks for it. */
class ChunkActionTest {
  /**
   * The chunk actions are given this scope to run their work in.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val code = "{\"twice\": 2}\n"
  /**
   * This chunk is used only by the new-file test; insertAtCursor parses its own chunk.
   */
  private val chunk = SmlConversation.CodeChunk(code, "c1", SmlMetadata.NONE, language = MimeType.JSON)

  @Test
  fun `insert at cursor puts a Kotlin answer at the caret with its imports, its qualified names shortened`() {
    val text = "package demo\n\nclass Calc {\n    fun add(a: Int, b: Int) = a + b\n\n}\n"
    val answer = "import kotlin.math.sqrt\n\nfun root(x: Double) = sqrt(x) + java.time.LocalDate.now().dayOfMonth\n"
    // The caret sits at the offset of "\n}", which is the end of the blank line before the class's
    // closing brace.
    val result = insertAtCursor("Calc.kt", text, text.indexOf("\n}"), answer, MimeType.KOTLIN)
    // The import goes after the package line. The fully qualified java.time.LocalDate becomes an
    // import plus its short name, and the function is indented into the class.
    assertEquals(
      "package demo\n\nimport kotlin.math.sqrt\nimport java.time.LocalDate\n\nclass Calc {\n    fun add(a: Int, b: Int) = a + b\n" +
        "    fun root(x: Double) = sqrt(x) + LocalDate.now().dayOfMonth\n}\n",
      result)
  }

  @Test
  fun `insert at cursor puts a Java method into the class at the caret with its imports`() {
    val text = "package demo;\n\npublic class Greeter {\n    void hi() {\n    }\n\n}\n"
    val answer = "import java.util.List;\n\nList<String> names() {\n    return java.util.Collections.emptyList();\n}\n"
    // The caret is on the blank line before the closing brace of Greeter.
    val result = insertAtCursor("Greeter.java", text, text.indexOf("\n}"), answer, MimeType.JAVA)
    // The method is indented by four spaces, and its body by eight. java.util.Collections is
    // shortened and added to the imports after java.util.List.
    assertEquals(
      "package demo;\n\nimport java.util.List;\nimport java.util.Collections;\n\npublic class Greeter {\n    void hi() {\n    }\n\n" +
        "    List<String> names() {\n        return Collections.emptyList();\n    }\n\n}\n",
      result)
  }

  /** Opens [name] holding [text] with the caret at [caret], parses [answer] as the chat does and inserts it at the caret. */
  private fun insertAtCursor(name: String, text: String, caret: Int, answer: String, language: MimeType): String {
    val folder = Files.createTempDirectory("project")
    Files.writeString(folder.resolve(name), text)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve(name))!!
    // Opening the file with focus makes its editor the selected text editor used on the next line.
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    editor.caretModel.moveToOffset(caret)
    // The answer is parsed exactly as the chat parses it, so the action receives a chunk with its
    // actions already worked out.
    val chunk = BotCodeParserImpl(project).parseCode(answer, language, SmlMetadata.NONE)
    // This is a precondition: the parsed chunk must offer insert at cursor.
    assertTrue(CodeBlockAction.INSERT_AT_CURSOR in chunk.actions)

    // The event carries only the project, so the action has to find the editor through the
    // project.
    ChunkAction.InsertAtCursor(chunk, scope).actionPerformed(event(project))

    val document = FileDocumentManager.getInstance().getDocument(file)!!
    // Both the text and the caret have to change before the insertion counts as done.
    waitFor { document.text != text && editor.caretModel.offset != caret }
    // The project is closed before returning, and the document's text is still read afterwards.
    ProjectManager.getInstance().closeProject(project)
    return document.text
  }

  @Test
  fun `insert into new file writes the block into a new file of its language and opens it`() {
    val folder = Files.createTempDirectory("project")
    // Snippet.json is already taken, so the action has to choose another name; the test expects
    // Snippet2.json.
    Files.writeString(folder.resolve("Snippet.json"), "// taken\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!

    ChunkAction.InsertIntoNewFile(chunk, scope).actionPerformed(event(project))

    // Polls until the new file is open in the selected editor.
    waitFor { FileEditorManager.getInstance(project).selectedTextEditor?.virtualFile?.name == "Snippet2.json" }
    // The new file holds the block's code unchanged, and the existing file is left as it was.
    assertEquals(code, Files.readString(folder.resolve("Snippet2.json")))
    assertEquals("// taken\n", Files.readString(folder.resolve("Snippet.json")))
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * The data context answers only PROJECT, and returns null for every other key.
   */
  private fun event(project: Project) = AnActionEvent.createFromDataContext("ChatTimeline", null) { id ->
    if (id == CommonDataKeys.PROJECT.name) project else null
  }

  /**
   * The condition is checked every 20 ms for up to 30 s, and check throws "timed out" once the
   * deadline passes.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
