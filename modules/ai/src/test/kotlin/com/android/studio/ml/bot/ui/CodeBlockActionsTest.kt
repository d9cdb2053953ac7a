/*
 * Renders one bot answer holding a diff code block off screen in an ImageComposeScene, finds the
 * block's Accept button by its test tag and clicks it with pointer events. The answer is built by
 * hand: a code chunk carrying an AcceptChanges action for Main.kt, inside a unified markdown
 * chunk, inside a bot response. After the click, the file's document must hold the new text and
 * the action must be disabled.
 */
package com.android.studio.ml.bot.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ChunkRenderer
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.DIFF_MIMETYPE
import com.android.tools.adtui.compose.StudioTheme
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.junit.jupiter.api.Test

/** An answer's diff block drawn by the timeline's chunk renderer, off screen: its Accept button writes the change once. */
class CodeBlockActionsTest {
  @Test
  fun `accepting a diff block writes the proposed text into the file, and the action is then done`() {
    val folder = Files.createTempDirectory("project")
    val path = folder.resolve("Main.kt")
    Files.writeString(path, "fun main() {}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val newText = "fun main() {\n  println(1)\n}\n"
    // The assertion compares the document with newText, the text the action carries, not with
    // anything applied from this diff.
    val diff = "--- a/Main.kt\n+++ b/Main.kt\n-fun main() {}\n+fun main() {\n+  println(1)\n+}\n"
    val code = SmlConversation.CodeChunk(diff, "c1", SmlMetadata.NONE, language = MimeType.DIFF)
    // The same action object is placed in the code chunk's action list, so its enabled state can
    // be read after the click.
    val accept = ChunkAction.AcceptChanges(code, path.toString(), newText)
    val block = MarkdownBlock.CodeBlock.FencedCodeBlock(diff, DIFF_MIMETYPE)
    val codeChunk = ComposeChunk.Code(code, block, listOf(accept), isFinished = true, messageId = 1, metadata = SmlMetadata.NONE)
    val intro = MarkdownBlock.Paragraph(androidx.compose.ui.text.AnnotatedString("Change main:"))
    val markdown =
      ComposeChunk.UnifiedMarkdown(mutableStateListOf(codeChunk), "Change main:\n```diff\n$diff```", listOf(intro, block), 1, SmlMetadata.NONE)
    val message = ComposeMessage.BotResponse(1, "conversation", initialChunks = listOf(markdown))
    // The chunk tag is handed to ChunkRenderer, and the button's tag below is derived from it.
    val chunkTag = LayoutTags.Timeline.Content.History.Message(0).chunkWithIndex(0)
    val scene =
      ImageComposeScene(900, 700, Density(1f)) {
        StudioTheme { ChunkRenderer(message, markdown, chunkTag, ProjectProvider.wrap(project), {}, {}) }
      }
    try {
      scene.render(0)
      // The second frame time is one second in nanoseconds, giving time-based work a second to
      // finish before bounds are read.
      scene.render(1_000_000_000)
      val button = chunkTag.codeBlockWithIndex(0).topActions.acceptChangesButton
      // Each owner's unmerged tree is searched, so a tag on a node merged into its parent is still
      // found.
      val node = assertNotNull(scene.semanticsOwners.firstNotNullOfOrNull { find(it.unmergedRootSemanticsNode, button) })
      click(scene, node.boundsInRoot.center)
      val file = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
      assertEquals(newText, FileDocumentManager.getInstance().getDocument(file)!!.text)
      assertFalse(accept.enabled.value)
    } finally {
      scene.close()
      ProjectManager.getInstance().closeProject(project)
    }
  }

  /**
   * A move, then a press and release of the primary button at the same point, then a later frame
   * so the click's effects are composed.
   */
  private fun click(scene: ImageComposeScene, at: Offset) {
    scene.sendPointerEvent(PointerEventType.Move, at)
    scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
    scene.sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(), button = PointerButton.Primary)
    scene.render(1_100_000_000)
  }

  /**
   * Depth-first search returning the first node whose test tag equals tag, or null when none does.
   */
  private fun find(node: SemanticsNode, tag: String): SemanticsNode? =
    if (node.config.getOrNull(SemanticsProperties.TestTag) == tag) node
    else node.children.firstNotNullOfOrNull { find(it, tag) }
}
