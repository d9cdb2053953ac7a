/*
 * Pastes a Kotlin code chunk into an open editor through the text area's TransferHandler. The test
 * then waits for the document to show the import and the shortened name. The transferable carries
 * the chunk's own data next to its plain text.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.editorActions.TextBlockTransferable
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.TransferHandler
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** Code copied from an answer's code block and pasted into an editor of its language is fixed up there. */
class GeminiCopyPasteProcessorTest {
  @Test
  fun `a pasted Kotlin answer gets its qualified names shortened and their classes imported`() {
    val folder = Files.createTempDirectory("project")
    val text = "package demo\n\nfun main() {\n}\n"
    Files.writeString(folder.resolve("Main.kt"), text)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("Main.kt"))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // Indented four spaces and using the fully qualified java.time.LocalDate, so shortening the
    // name and adding the import are both visible in the result.
    val code = "    val day = java.time.LocalDate.now().dayOfMonth\n"
    val chunk = SmlConversation.CodeChunk(code, "c", SmlMetadata.NONE, language = MimeType.KOTLIN)
    // What the code block's Copy button puts on the clipboard.
    val copied = TextBlockTransferable(code, listOfNotNull(CodeChunkTransferableData.forCodeChunk(chunk)), null)

    // The editor's text area is reached through its scroll pane's viewport.
    val area = (editor.component as JScrollPane).viewport.view as JTextArea
    SwingUtilities.invokeAndWait {
      // The first "}" in the text is at offset 27, at the start of the closing line, so the pasted
      // line lands inside main's body.
      area.caretPosition = text.indexOf("}")
      area.transferHandler.importData(TransferHandler.TransferSupport(area, copied))
    }

    val document = FileDocumentManager.getInstance().getDocument(file)!!
    // The import is awaited for up to 30 seconds in 20 ms steps; the assertion that follows runs
    // either way and reports the text as it stands.
    val end = System.currentTimeMillis() + 30_000
    while ("import java.time.LocalDate" !in document.text && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals("package demo\n\nimport java.time.LocalDate\n\nfun main() {\n    val day = LocalDate.now().dayOfMonth\n}\n", document.text)
    ProjectManager.getInstance().closeProject(project)
  }
}
