/*
 * Converts chat conversation objects into BotHistoryEntry protocol buffer records for saving
 * history, and reads them back through fromProto. A user request becomes one PROMPT entry, with
 * its loaded image attachments embedded as raw bytes. Each response chunk becomes one entry whose
 * kind matches the chunk type. mimeTypeFrom turns a stored mime string, or failing that a language
 * enum, back into a MimeType.
 */
package com.android.studio.ml.bot.history

import aida.com.google.protobuf.ByteString
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.studio.ml.proto.BotHistoryEntry.Attachment
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind.BLOCKED_CODE_CHUNK
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind.CITATIONS_CHUNK
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind.CODE_CHUNK
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind.END_OF_MESSAGE
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind.ERROR_CHUNK
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind.MARKDOWN_CHUNK
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind.PROMPT
import com.android.studio.ml.proto.BotHistoryEntry.Language
import com.android.tools.idea.studiobot.MimeType

object BotHistoryProto {
  /**
   * A missing language is stored as MimeType.UNKNOWN, so code chunks always get a mime type
   * string.
   */
  fun historyEntryLanguageFrom(language: MimeType?): MimeType = language ?: MimeType.UNKNOWN

  /**
   * An explicit mime string takes precedence over language; if that string parses to UNKNOWN the
   * result is null, and language is not used as a fallback.
   */
  fun mimeTypeFrom(mimeTypeString: String?, language: Language?): MimeType? {
    // if mime type is very explicitly set for the user, respect it
    return if (mimeTypeString != null) {
      // don't transfer unknown mime types
      MimeType(mimeTypeString).takeIf { it != MimeType.UNKNOWN }
    } else { // the mime type will not be very specific, so set what we can based on language
      // Only the eleven listed languages map to a type; any other value, including null, gives
      // null.
      when (language) {
        Language.KOTLIN -> MimeType.KOTLIN
        Language.JAVA -> MimeType.JAVA
        Language.XML -> MimeType.XML
        Language.MANIFEST -> MimeType.MANIFEST
        Language.GRADLE_KTS -> MimeType.GRADLE_KTS
        Language.GRADLE -> MimeType.GRADLE
        Language.TOML -> MimeType.TOML
        Language.JSON -> MimeType.JSON
        Language.TEXT -> MimeType.TEXT
        Language.C -> MimeType.C
        Language.CPP -> MimeType.CPP
        else -> null
      }
    }
  }

  fun makeRequestProto(request: SmlConversation.Request): BotHistoryEntry {
    // Only image attachments are kept, and only those whose painter has finished loading; the
    // others are dropped without error, so the saved prompt can have fewer attachments than the
    // request.
    val attachments =
      request.attachments
        .filterIsInstance<ImageAttachment>()
        .mapNotNull { attachment ->
          val painter = attachment.painter.value as LoadablePainter
          if (painter is LoadablePainter.Loaded) {
            Attachment.newBuilder()
              .setImage(
                Attachment.Image.newBuilder()
                  .setMimeType(attachment.mimeType)
                  .setRawBytes(ByteString.copyFrom(painter.imageBytes))
                  .build()
              )
              .setId(attachment.id)
              .setPath(attachment.path.toString())
              .build()
          } else null
        }

    // Prompt entries keep the text, the markdown flag and the encoded images.
    return BotHistoryEntry.newBuilder()
      .setKind(PROMPT)
      .setText(request.text)
      .setIsMarkdown(request.isMarkdown)
      .addAllAttachments(attachments)
      .build()
  }

  fun makeChunkProto(chunk: SmlConversation.ResponseChunk): BotHistoryEntry {
    // The when has no else branch, so every ResponseChunk subtype needs a case here; blocked-code
    // and end-of-message entries carry only their kind.
    val builder =
      when (chunk) {
        is SmlConversation.TextChunk ->
          BotHistoryEntry.newBuilder()
            .setKind(MARKDOWN_CHUNK)
            .setText(chunk.text)
            .setVerified(chunk.verified)
        is SmlConversation.CodeChunk ->
          BotHistoryEntry.newBuilder()
            .setKind(CODE_CHUNK)
            .setText(chunk.text)
            .setMimeType(historyEntryLanguageFrom(chunk.language).toString())
        is SmlConversation.BlockedCodeChunk -> BotHistoryEntry.newBuilder().setKind(BLOCKED_CODE_CHUNK)
        is SmlConversation.ErrorChunk ->
          BotHistoryEntry.newBuilder().setKind(ERROR_CHUNK).setText(chunk.text)
        is SmlConversation.CitationsChunk ->
          BotHistoryEntry.newBuilder().setKind(CITATIONS_CHUNK).setText(chunk.text)
        is SmlConversation.EndOfMessage -> BotHistoryEntry.newBuilder().setKind(END_OF_MESSAGE)
      }
    // Every chunk kind, text-less ones included, also gets the block proto built from the same
    // chunk.
    return builder.setBlock(makeBlockProto(chunk)).build()
  }

  /**
   * Returns null when fromProto produces no conversation object for the entry.
   */
  fun makeSmlConversation(data: BotHistoryEntry): SmlConversation? {
    return fromProto(data)
  }
}
