/*
 * Checks how the clipboard made for one bot answer routes copied text: text found in the answer's
 * code chunk goes to the IDE CopyPasteManager, and other text goes to the base Compose clipboard.
 * A Recording clipboard is the base and keeps the last entry set, so the test can see whether it
 * was used.
 */
package com.android.studio.ml.bot.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.text.AnnotatedString
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.createClipboardForMessage
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.junit.jupiter.api.Test

/** Text copied out of an answer: a piece of a code block goes to the IDE's clipboard, other text to the usual one. */
class MessageClipboardTest {
  /**
   * Keeps only the last entry; it stays null until something is set, which shows that nothing
   * reached it.
   */
  private class Recording : Clipboard {
    var entry: ClipEntry? = null
    override suspend fun getClipEntry(): ClipEntry? = entry
    override suspend fun setClipEntry(clipEntry: ClipEntry?) { entry = clipEntry }
  }

  @Test
  fun `a copy out of a code block goes to the IDE clipboard, a copy of the answer's text does not`() = runBlocking {
    val code = "val answer = 42\n"
    val codeChunk =
      ComposeChunk.Code(
        SmlConversation.CodeChunk(code, "c", SmlMetadata.NONE, language = MimeType.KOTLIN),
        MarkdownBlock.CodeBlock.FencedCodeBlock(code, null), emptyList(), isFinished = true, messageId = 1, metadata = SmlMetadata.NONE,
      )
    val text = ComposeChunk.Text("The answer is below.", emptyList(), emptyList(), 1, SmlMetadata.NONE)
    val message =
      ComposeMessage.BotResponse(
        1, "c",
        initialChunks = listOf(
          ComposeChunk.UnifiedMarkdown(mutableStateListOf(text, codeChunk), "", listOf(MarkdownBlock.Paragraph(AnnotatedString(""))), 1, SmlMetadata.NONE)
        ),
      )
    val ide = CopyPasteManager()
    val base = Recording()
    // The answer holds a text chunk and a code chunk, and the copied text is compared with these.
    val clipboard = createClipboardForMessage(message, base, ide, logMetrics = false)

    // "answer = 42" is a piece of the code "val answer = 42", so it goes to the IDE clipboard and
    // the base stays empty.
    clipboard.setClipEntry(ClipEntry(StringSelection("answer = 42")))
    assertEquals("answer = 42", ide.contents?.getTransferData(DataFlavor.stringFlavor))
    assertNull(base.entry)

    // "The answer" comes from the text chunk, not the code, so it reaches the base clipboard,
    // whose native entry is the AWT Transferable passed in.
    clipboard.setClipEntry(ClipEntry(StringSelection("The answer")))
    assertEquals("The answer", (base.entry?.nativeClipEntry as java.awt.datatransfer.Transferable).getTransferData(DataFlavor.stringFlavor))
  }
}
