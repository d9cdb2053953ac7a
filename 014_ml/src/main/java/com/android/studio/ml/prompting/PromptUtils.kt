/*
 * Converts Studio Bot Prompt objects into the text, attachments and SmlConversation items that the
 * chat needs. Chunk.queryString renders a single chunk, and Message.queryString joins those
 * renderings line by line. The last message is treated as the current request:
 * makeSmlConversationRequest reads attachments only from it, and smlConversationHistory leaves it
 * out.
 */
package com.android.studio.ml.prompting

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.Painter
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.generateConversationId
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.prompts.Prompt
import org.intellij.lang.annotations.Language
import java.nio.file.Path

/**
 * Returns null when there are no system messages or more than one.
 */
fun Prompt.systemMessage(): Prompt.Message? = messages.singleOrNull { it is Prompt.SystemMessage }

/**
 * Throws NoSuchElementException when the prompt has no messages.
 */
fun Prompt.lastMessage(): Prompt.Message = messages.last()

/**
 * Flattens parts of a prompt message into a [String].
 *
 * [Prompt.Chunk] values are joined as individual lines, with text chunks remaining in-line and code
 * chunks as blocks.
 */
fun Prompt.Message.queryString(): String =
  chunks.joinToString("\n", transform = { it.queryString().orEmpty() }).trimEnd()

/**
 * A blob chunk becomes an attachment only if its extra data holds a String id, a Path and a
 * Painter, and its MIME type is a supported image type; if any of these is missing, the chunk is
 * dropped.
 */
internal fun Prompt.Message.extractAttachments(): List<Attachment> =
  chunks.filterIsInstance<Prompt.BlobChunk>().mapNotNull {
    val id = (it.extraData?.get("AttachmentId") as? String) ?: return@mapNotNull null
    val file = it.extraData?.get("AttachmentPath") as? Path ?: return@mapNotNull null
    if (!ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(it.mimeType))
      return@mapNotNull null

    Attachment.InMemoryImage(
      id,
      file,
      it.mimeType,
      mutableStateOf(
        LoadablePainter.Loaded(
          it.extraData?.get("AttachmentPainter") as? Painter
            ?: return@mapNotNull null,
          it.data,
        )
      ),
    )
  }

/**
 * Code chunks are wrapped in a Markdown fence tagged with the language name, or left untagged when
 * there is no language; any other chunk type gives null, which Message.queryString turns into an
 * empty line.
 */
@Language("Markdown")
internal fun Prompt.Chunk.queryString() =
  when (this) {
    is Prompt.TextChunk -> text
    is Prompt.CodeChunk ->
      """
      |```${language?.markdownLanguageName() ?: ""}
      |$text
      |```
      """
        .trimMargin()
    else -> null
  }

internal fun makeSmlConversationRequest(
  prompt: Prompt,
  displayText: String,
  isMarkdown: Boolean,
): SmlConversation.Request =
  prompt.lastMessage().extractAttachments().let { attachments ->
    SmlConversation.Request(displayText, attachments = attachments, isMarkdown = isMarkdown)
  }

/**
 * User messages become one Request each, and model text and code chunks become one item each; the
 * !! holds because queryString never returns null for those two chunk types. Blob chunks and all
 * other message kinds add nothing.
 */
fun Prompt.smlConversationHistory(): List<SmlConversation> {
  // Each answer belongs to the request before it.
  var conversationId = generateConversationId()
  return this.messages.dropLast(1).flatMap { message ->
    when (message) {
      is Prompt.UserMessage -> {
        listOf(SmlConversation.Request(message.queryString()).also { conversationId = it.conversationId })
      }

      is Prompt.ModelMessage ->
        message.chunks.mapNotNull { chunk ->
          when (chunk) {
            is Prompt.TextChunk ->
              SmlConversation.TextChunk(chunk.queryString()!!, conversationId, SmlMetadata.NONE)

            is Prompt.CodeChunk ->
              SmlConversation.CodeChunk(chunk.queryString()!!, conversationId, SmlMetadata.NONE, chunk.language)
            is Prompt.BlobChunk -> null
          }
        }

      else -> {
        emptyList()
      }
    }
  }
}
