/*
 * Feeds text pieces one by one through a single ChatMarkdownChunker and collects the text and code
 * chunks it emits into a list. chunk() calls processResponse once per piece, all under the
 * conversation id c1, and then calls onComplete once. The verified-reply test calls
 * processResponse alone and checks what is emitted straight away.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** A streamed answer is cut into the chat's text and code chunks, whatever the stream's piece boundaries are. */
class ChatMarkdownChunkerTest {
  private fun chunk(vararg pieces: String): List<SmlConversation.ResponseChunk> = runBlocking {
    val out = mutableListOf<SmlConversation.ResponseChunk>()
    val collector = FlowCollector<SmlConversation.ResponseChunk> { out += it }
    val chunker = ChatMarkdownChunker()
    // All pieces go through the same chunker, so a fence cut between two pieces can still be
    // recognised.
    pieces.forEach { chunker.processResponse(collector, Content.TextContent(it), "c1", SmlMetadata.NONE) }
    chunker.onComplete(collector, "c1", SmlMetadata.NONE)
    out
  }

  @Test
  fun `a fence split across pieces gives one code chunk with its language, and the text around it`() {
    // The opening fence is split as "``" + "`kotlin", and the closing fence starts the third
    // piece.
    val chunks = chunk("Use this:\n``", "`kotlin\nval a = 1\n", "```\nThen run the gradle build.")

    val code = chunks.filterIsInstance<SmlConversation.CodeChunk>()
    assertEquals(1, code.size, chunks.toString())
    assertEquals(MimeType.KOTLIN, code[0].language)
    // trim ignores the line break that may be kept at the end of the block.
    assertEquals("val a = 1", code[0].text.trim())
    val text = chunks.filterIsInstance<SmlConversation.TextChunk>()
    // The text is "Use this:\n" and "\nThen run the gradle build." joined together; both fence
    // lines are dropped.
    assertEquals("Use this:\n\nThen run the gradle build.", text.joinToString("") { it.text })
    // No backtick from either fence survives in any chunk.
    assertTrue(chunks.none { it.text.orEmpty().contains('`') }, chunks.toString())
    // The text after the block names a known topic; the one before it names none.
    assertEquals(listOf(emptyList(), listOf("Gradle")), text.map { c -> c.topics.map { it.topic } })
  }

  @Test
  fun `a verified reply is passed on whole, without looking for code in it`() {
    val out = mutableListOf<SmlConversation.ResponseChunk>()
    runBlocking {
      ChatMarkdownChunker().processResponse(
        { out += it }, Content.TextContent("```x```", metadata = mapOf("IS_VERIFIED_RESPONSE" to true)), "c1", SmlMetadata.NONE)
    }
    // The single chunk is emitted without calling onComplete, keeps its backticks, and is marked
    // verified.
    assertEquals(listOf<SmlConversation.ResponseChunk>(SmlConversation.TextChunk("```x```", "c1", SmlMetadata.NONE, verified = true)), out)
  }
}
