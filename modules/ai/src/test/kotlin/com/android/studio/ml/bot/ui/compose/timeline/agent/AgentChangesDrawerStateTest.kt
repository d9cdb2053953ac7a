package com.android.studio.ml.bot.ui.compose.timeline.agent

import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState.AgentChange
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The agent changes drawer: each part the agent changed is a chunk that can be rolled back to the text before. */
class AgentChangesDrawerStateTest {
  private val before = "one\ntwo\nthree\nfour"
  private val after = "one\nTWO\nthree\nfour\nfive"

  @Test
  fun `a change is split into the parts the agent changed, and rolling it back puts the old text back`() {
    val folder = Files.createTempDirectory("project")
    Files.writeString(folder.resolve("notes.txt"), after)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("notes.txt"))!!
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    val drawer = AgentChangesDrawerState(project)

    SwingUtilities.invokeAndWait {
      val change = AgentChange(file, before, after, "notes.txt")
      // "two" became "TWO", and "five" was added after the last line: two parts.
      assertEquals(
        listOf("two\n" to "TWO\n", "four" to "four\nfive"),
        change.proposedChunks.keys.sortedBy { it.rangeMarker.startOffset }.map { it.originalContent to it.newContent },
      )
      drawer.setChanges(listOf(change))
      drawer.rollbackChange(change)
      assertEquals(before, document.text)
      assertEquals(AgentChange.Status.REJECTED, change.status)
      assertEquals(emptyList(), drawer.changes.toList())

      // The user edits the file after the agent: rolling back undoes only the agent's parts.
      WriteCommandAction.runWriteCommandAction(project) { document.setText(after) }
      val again = AgentChange(file, before, after, "notes.txt")
      drawer.setChanges(listOf(again))
      WriteCommandAction.runWriteCommandAction(project) { document.replaceString(0, 3, "ONE") }
      drawer.rollbackChange(again)
      assertEquals(before.replace("one", "ONE"), document.text)
    }
    ProjectManager.getInstance().closeProject(project)
  }
}
