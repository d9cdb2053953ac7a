package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

/** Turns a code block of an answer into a code chunk with the actions the user can take on it. */
interface BotCodeParser {
  val project: Project

  fun parseCode(
    code: String,
    language: MimeType?,
    metadata: SmlMetadata,
    prevChunks: List<SmlConversation.ResponseChunk> = emptyList(),
  ): SmlConversation.CodeChunk
}
