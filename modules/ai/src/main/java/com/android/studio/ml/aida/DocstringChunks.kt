package com.android.studio.ml.aida

import com.android.studio.ml.SmlConversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A text part of an answer that is only a doc comment ("/** ... */") is shown as a code block, as the comment it is:
 * read as markdown, its leading asterisks would turn into list bullets.
 */
fun Flow<SmlConversation.ResponseChunk>.docstringToCodeBlock(): Flow<SmlConversation.ResponseChunk> = map { chunk ->
  val text = (chunk as? SmlConversation.TextChunk)?.text?.trim()
  if (text != null && text.startsWith("/**") && text.endsWith("*/")) {
    SmlConversation.CodeChunk(text, chunk.conversationId, chunk.metadata)
  } else {
    chunk
  }
}
