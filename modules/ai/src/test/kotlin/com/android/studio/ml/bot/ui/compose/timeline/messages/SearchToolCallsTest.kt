package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.tools.adtui.compose.StudioTheme
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.search.FindFilesArgs
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/**
 * A find_files call as the timeline's ChunkRenderer draws it (off screen): its header counts the hits, expanded it lists
 * them by their paths in the project, and the click its links hand on opens the file.
 */
class SearchToolCallsTest {
  private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

  private fun ImageComposeScene.texts() =
    semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }.flatMap { node ->
      node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to node }
    }

  private fun ImageComposeScene.clickText(text: String) {
    val center = texts().first { it.first == text }.second.boundsInRoot.center
    sendPointerEvent(PointerEventType.Move, center)
    sendPointerEvent(PointerEventType.Press, center)
    sendPointerEvent(PointerEventType.Release, center)
    render()
  }

  @Test
  fun `find_files shows its hits and opens the clicked one`() = runBlocking {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val root = Files.createTempDirectory("project")
    root.resolve("src").createDirectories().resolve("Greeter.kt").writeText("class Greeter\n")
    root.resolve("docs").createDirectories().resolve("greeter.md").writeText("# Greeter\n")
    root.resolve("Main.kt").writeText("fun main() {}\n")
    // Opened as the IDE opens a folder given to it: one module with the folder as its content root.
    val project = ProjectUtil.openOrImport(root.toRealPath())!!
    val tool = FindFilesTool()
    val args = FindFilesArgs("greeter")
    val handler = tool.createHandler(ToolContext(project), args)
    handler.handle()

    @Suppress("UNCHECKED_CAST")
    val chunk = ComposeChunk.ToolCall(
      "call-1", tool as Tool<Any>, handler, mapOf("query" to "greeter"), args, null, null, null, messageId = 1L, metadata = SmlMetadata(),
    )
    val chunkTag = LayoutTags.Timeline.Content.History.Message.withIndex(0).chunkWithIndex(0)
    val scene = ImageComposeScene(700, 700, Density(1f)) {
      StudioTheme { ChunkRenderer(ComposeMessage.BotResponse(1L, "c"), chunk, chunkTag, ProjectProvider.wrap(project), {}, {}) }
    }
    try {
      scene.render()
      assertEquals(true, scene.texts().any { it.first == "2 results" })
      scene.clickText("2 results")
      scene.render(2_000_000_000L) // past the expansion animation
      assertEquals(setOf("docs/greeter.md", "src/Greeter.kt"), scene.texts().map { it.first }.filter { it.endsWith(".md") || it.endsWith(".kt") }.toSet())
      handler.onResultClick(handler.searchResults.value.first { it.projectRelativeFilePath == "src/Greeter.kt" })
      assertEquals(listOf("Greeter.kt"), FileEditorManager.getInstance(project).openFiles.map { it.name })
    } finally {
      scene.close()
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
