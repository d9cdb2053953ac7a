package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.jupiter.api.Test

/** The actions on an answer's code block: the code goes where the user asks for it. */
class ChunkActionTest {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val code = "fun twice(x: Int) = 2 * x\n"
  private val chunk = SmlConversation.CodeChunk(code, "c1", SmlMetadata.NONE, language = MimeType.KOTLIN)

  @Test
  fun `insert at cursor puts the block at the caret, and the caret after it`() {
    val folder = Files.createTempDirectory("project")
    Files.writeString(folder.resolve("Main.kt"), "package demo\n\nfun main() {}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("Main.kt"))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val caret = "package demo\n\n".length
    editor.caretModel.moveToOffset(caret)

    ChunkAction.InsertAtCursor(chunk, scope).actionPerformed(event(project))

    val document = FileDocumentManager.getInstance().getDocument(file)!!
    waitFor { editor.caretModel.offset == caret + code.length }
    assertEquals("package demo\n\n${code}fun main() {}\n", document.text)
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `insert into new file writes the block into a new file of its language and opens it`() {
    val folder = Files.createTempDirectory("project")
    Files.writeString(folder.resolve("Snippet.kt"), "// taken\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!

    ChunkAction.InsertIntoNewFile(chunk, scope).actionPerformed(event(project))

    waitFor { FileEditorManager.getInstance(project).selectedTextEditor?.virtualFile?.name == "Snippet2.kt" }
    assertEquals(code, Files.readString(folder.resolve("Snippet2.kt")))
    assertEquals("// taken\n", Files.readString(folder.resolve("Snippet.kt")))
    ProjectManager.getInstance().closeProject(project)
  }

  private fun event(project: Project) = AnActionEvent.createFromDataContext("ChatTimeline", null) { id ->
    if (id == CommonDataKeys.PROJECT.name) project else null
  }

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
