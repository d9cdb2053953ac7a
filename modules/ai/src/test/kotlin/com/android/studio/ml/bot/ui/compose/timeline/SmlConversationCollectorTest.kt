package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.BotCodeParserImpl
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.ChatBotEvent
import com.android.tools.idea.studiobot.Diff
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.plan.CompleteStepTool
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.util.Collections
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** How the chat's collector turns a streamed answer into the messages of the timeline. */
class SmlConversationCollectorTest {
  private val project by lazy {
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
  }
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val messages: MutableList<ComposeMessage> = Collections.synchronizedList(mutableListOf())
  private lateinit var collector: SmlConversationCollector

  @BeforeEach
  fun setUp() {
    collector =
      SmlConversationCollector(
        userAvatarProvider = { ImageBitmap(1, 1) },
        codeParser = BotCodeParserImpl(project),
        shouldStripLinks = { false },
        codeParsingDispatcher = Dispatchers.Default,
        activeModelProviderClass = { null },
      )
    scope.launch { collector.newMessagesFlow.collect { messages += it } }
  }

  @AfterEach
  fun tearDown() {
    Disposer.dispose(collector)
    scope.cancel()
    ProjectManager.getInstance().closeProject(project)
  }

  private fun send(event: SmlConversation) = runBlocking { collector.onConversationEvent(event, ProjectProvider.wrap(project), null) }

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(10)
    }
  }

  @Test
  fun `streamed pieces of text and code join into one Markdown document with fenced code`() {
    send(SmlConversation.Request("Say hello", "c1"))
    assertTrue(collector.isBusyReceiving.value)
    for (piece in listOf("Hel", "lo")) send(SmlConversation.TextChunk(piece, "c1", SmlMetadata.NONE))
    send(SmlConversation.CodeChunk("fun a(", "c1", SmlMetadata.NONE, MimeType.KOTLIN))
    send(SmlConversation.CodeChunk(")\n", "c1", SmlMetadata.NONE, MimeType.KOTLIN))
    send(SmlConversation.TextChunk("Done", "c1", SmlMetadata.NONE))
    send(SmlConversation.EndOfMessage("c1", SmlMetadata.NONE))

    waitFor { messages.size == 2 }
    val question = messages[0] as ComposeMessage.UserQuestion
    assertEquals("Say hello", (question.chunks.single() as ComposeChunk.Text).text)
    val response = messages[1] as ComposeMessage.BotResponse
    val document = response.chunks.single() as ComposeChunk.UnifiedMarkdown
    assertEquals("Hello\n```kotlin\nfun a()\n```\nDone", document.rawMarkdown)
    assertEquals(
      listOf("Hello", "fun a()\n", "Done"),
      document.chunks.map { if (it is ComposeChunk.Code) it.code.text else (it as ComposeChunk.Markdown).rawMarkdown },
    )
    assertFalse(response.inProgress.value)
    assertFalse(collector.isBusyReceiving.value)
  }

  @Test
  fun `a new question ends the answer still streaming, and verified text is kept apart`() {
    send(SmlConversation.Request("First", "c1"))
    send(SmlConversation.TextChunk("Part", "c1", SmlMetadata.NONE))
    send(SmlConversation.Request("Second", "c2"))
    send(SmlConversation.TextChunk("Checked answer", "c2", SmlMetadata.NONE, verified = true))
    send(SmlConversation.EndOfMessage("c2", SmlMetadata.NONE))

    waitFor { messages.size == 4 }
    val first = messages[1] as ComposeMessage.BotResponse
    assertFalse(first.inProgress.value)
    assertEquals("Part", (first.chunks.single() as ComposeChunk.UnifiedMarkdown).rawMarkdown)
    val second = messages[3] as ComposeMessage.BotResponse
    assertEquals("c2", second.conversationId)
    assertTrue(second.chunks.isEmpty())
    assertEquals("Checked answer", (second.verifiedResponseChunks.single() as ComposeChunk.UnifiedMarkdown).rawMarkdown)
  }

  @Test
  fun `a tool's answer joins its call, and the file it changed is linked where the text names it`() {
    val file = project.guessProjectDir()!!.toNioPath().resolve("A.kt")
    Files.writeString(file, "class A\n")
    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString())!!
    val tool = CompleteStepTool()
    send(SmlConversation.Request("Change A", "c1"))
    send(SmlConversation.ToolCallChunk("c1", "t1", tool, object : ToolHandler {}, emptyMap(), SmlMetadata.NONE))
    send(
      SmlConversation.ToolCallResponseChunk(
        "c1", "t1", tool, emptyMap(), "changed",
        metadata = SmlMetadata.NONE,
        toolCallMetadata = ToolCallMetadata(),
        responseStatus = ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.OK,
        fileChanges = listOf(FileChange(virtualFile, Diff("class A\n", "class B\n", "", 1, 1))),
      )
    )
    send(SmlConversation.TextChunk("I changed `A.kt` and `B.kt`.", "c1", SmlMetadata.NONE))
    send(SmlConversation.EndOfMessage("c1", SmlMetadata.NONE))

    waitFor { messages.size == 2 }
    val (call, text) = (messages[1] as ComposeMessage.BotResponse).chunks
    assertEquals("changed", (call as ComposeChunk.ToolCall<*>).response)
    assertEquals(
      "I changed [A.kt](${file.toUri()}) and `B.kt`.",
      (text as ComposeChunk.UnifiedMarkdown).rawMarkdown,
    )
  }
}
