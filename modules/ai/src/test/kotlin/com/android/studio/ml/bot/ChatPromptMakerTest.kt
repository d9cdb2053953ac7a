/*
 * Builds a prompt from a hand-written session history and renders each message as its class name
 * followed by its text chunks. The history holds two finished turns. The first turn has text, code
 * and a verified note; the second has only an error.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** How the session's history becomes the prompt of the next query. */
class ChatPromptMakerTest {
  @Test
  fun `the history goes before the query, each answer as one model message, without verified text or errors`() = runBlocking<Unit> {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    // makePrompt needs an open project, so an empty temporary folder is opened as one.
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val none = SmlMetadata.NONE
    // The conversation ids tie each chunk to its request: c1 is an answered turn and c2 is a
    // failed one.
    val history = listOf(
      SmlConversation.Request("hello", conversationId = "c1"),
      SmlConversation.TextChunk("Use this: ", "c1", none),
      SmlConversation.CodeChunk("val a = 1", "c1", none),
      SmlConversation.TextChunk("a verified note", "c1", none, verified = true),
      SmlConversation.EndOfMessage("c1", none),
      SmlConversation.Request("and then?", conversationId = "c2"),
      SmlConversation.ErrorChunk("c2", ModelError.Generic("offline"), none),
      SmlConversation.EndOfMessage("c2", none),
    )

    // The new query and the history are passed in, with null and an empty list as the remaining
    // arguments.
    val prompt = ChatPromptMaker.makePrompt(project, "last question", history, null, emptyList())

    // Each message is written as its class name and its chunks joined by " + "; the cast fails if
    // any chunk is not text.
    val messages = prompt.messages.map { message ->
      message::class.simpleName + ": " + message.chunks.joinToString(" + ") { (it as Prompt.TextChunk).text }
    }
    // Turn c1 becomes one model message, "Use this:  + val a = 1", where the double space comes
    // from the text's trailing space, and the verified note is dropped. Turn c2 keeps only its
    // user message.
    assertEquals(
      listOf("UserMessage: hello", "ModelMessage: Use this:  + val a = 1", "UserMessage: and then?", "UserMessage: last question"),
      messages,
    )
  }
}
