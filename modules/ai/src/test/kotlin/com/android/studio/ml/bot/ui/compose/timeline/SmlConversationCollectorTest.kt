/*
 * Drives SmlConversationCollector with hand-built sequences of SmlConversation events and checks
 * the ComposeMessage list it publishes. setUp builds a fresh collector and launches a background
 * coroutine that appends every message from newMessagesFlow to a synchronized list. send pushes
 * one event through onConversationEvent and blocks until it returns, and waitFor polls the list
 * because messages are appended on Default dispatcher threads. tearDown disposes the collector,
 * then cancels the collecting scope, then closes the project.
 */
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
import com.android.studio.ml.bot.ui.compose.timeline.messages.PlanStepChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.StepState
import com.android.studio.ml.npa.tools.PlanTools
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.plan.CompleteStepTool
import com.google.aiplugin.agents.tools.plan.PlanManager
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
  /**
   * Lazy, so the system path is set before the project is loaded, and both happen when setUp first
   * reads project for BotCodeParserImpl. The !! fails the test at once if the project cannot be
   * opened.
   */
  private val project by lazy {
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
  }
  /**
   * SupervisorJob keeps one failing child from cancelling the scope, and Default keeps collection
   * off the test thread, which is blocked in runBlocking during each send.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Synchronized because the collecting coroutine appends from a Default thread while the test
   * thread reads size and elements.
   */
  private val messages: MutableList<ComposeMessage> = Collections.synchronizedList(mutableListOf())
  private lateinit var collector: SmlConversationCollector

  @BeforeEach
  fun setUp() {
    // The collector gets a 1×1 avatar, keeps links, parses code on Default and has no active model
    // provider class.
    collector =
      SmlConversationCollector(
        userAvatarProvider = { ImageBitmap(1, 1) },
        codeParser = BotCodeParserImpl(project),
        shouldStripLinks = { false },
        codeParsingDispatcher = Dispatchers.Default,
        activeModelProviderClass = { null },
      )
    // Messages land in arrival order, so the tests read a question at an even index and its answer
    // right after it.
    scope.launch { collector.newMessagesFlow.collect { messages += it } }
  }

  @AfterEach
  fun tearDown() {
    Disposer.dispose(collector)
    scope.cancel()
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * runBlocking returns only after onConversationEvent has handled the event, so events reach the
   * collector in call order. sessionId stays null except in the plan test.
   */
  private fun send(event: SmlConversation, sessionId: String? = null) =
    runBlocking { collector.onConversationEvent(event, ProjectProvider.wrap(project), sessionId) }

  /**
   * Polls every 10 ms for up to 30 s, and check throws IllegalStateException("timed out") once the
   * deadline passes.
   */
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
    // The collector reports itself busy as soon as a request is handled, before any answer text
    // arrives.
    assertTrue(collector.isBusyReceiving.value)
    for (piece in listOf("Hel", "lo")) send(SmlConversation.TextChunk(piece, "c1", SmlMetadata.NONE))
    send(SmlConversation.CodeChunk("fun a(", "c1", SmlMetadata.NONE, MimeType.KOTLIN))
    send(SmlConversation.CodeChunk(")\n", "c1", SmlMetadata.NONE, MimeType.KOTLIN))
    send(SmlConversation.TextChunk("Done", "c1", SmlMetadata.NONE))
    send(SmlConversation.EndOfMessage("c1", SmlMetadata.NONE))

    // One UserQuestion for the request and one BotResponse holding the whole answer.
    waitFor { messages.size == 2 }
    val question = messages[0] as ComposeMessage.UserQuestion
    assertEquals("Say hello", (question.chunks.single() as ComposeChunk.Text).text)
    val response = messages[1] as ComposeMessage.BotResponse
    val document = response.chunks.single() as ComposeChunk.UnifiedMarkdown
    // Traced: "Hel"+"lo" gives "Hello", then a fence tagged kotlin from the MimeType, the code
    // pieces "fun a(" and ")\n" joined, the closing fence, then "Done".
    assertEquals("Hello\n```kotlin\nfun a()\n```\nDone", document.rawMarkdown)
    // When the document is split back into chunks, code keeps its trailing newline and markdown
    // parts carry no surrounding newlines.
    assertEquals(
      listOf("Hello", "fun a()\n", "Done"),
      document.chunks.map { if (it is ComposeChunk.Code) it.code.text else (it as ComposeChunk.Markdown).rawMarkdown },
    )
    // EndOfMessage clears both the response's own progress flag and the collector's busy flag.
    assertFalse(response.inProgress.value)
    assertFalse(collector.isBusyReceiving.value)
  }

  @Test
  fun `a new question ends the answer still streaming, and verified text is kept apart`() {
    send(SmlConversation.Request("First", "c1"))
    send(SmlConversation.TextChunk("Part", "c1", SmlMetadata.NONE))
    // The second request arrives while c1 has had no EndOfMessage.
    send(SmlConversation.Request("Second", "c2"))
    send(SmlConversation.TextChunk("Checked answer", "c2", SmlMetadata.NONE, verified = true))
    send(SmlConversation.EndOfMessage("c2", SmlMetadata.NONE))

    // Messages are question 1, answer 1, question 2, answer 2.
    waitFor { messages.size == 4 }
    val first = messages[1] as ComposeMessage.BotResponse
    // The new request closed the first answer and kept the text it had so far.
    assertFalse(first.inProgress.value)
    assertEquals("Part", (first.chunks.single() as ComposeChunk.UnifiedMarkdown).rawMarkdown)
    val second = messages[3] as ComposeMessage.BotResponse
    assertEquals("c2", second.conversationId)
    // Text sent with verified = true goes only to verifiedResponseChunks, so the ordinary chunk
    // list stays empty.
    assertTrue(second.chunks.isEmpty())
    assertEquals("Checked answer", (second.verifiedResponseChunks.single() as ComposeChunk.UnifiedMarkdown).rawMarkdown)
  }

  @Test
  fun `a tool's answer joins its call, and the file it changed is linked where the text names it`() {
    // The file is written inside the project folder, and refreshAndFindFileByPath makes the VFS
    // see it so a FileChange can refer to it.
    val file = project.guessProjectDir()!!.toNioPath().resolve("A.kt")
    Files.writeString(file, "class A\n")
    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString())!!
    val tool = CompleteStepTool()
    send(SmlConversation.Request("Change A", "c1"))
    // The call and its response share the id "t1", which is how the response joins this call
    // instead of forming a chunk of its own.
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
    // A.kt appears twice, once bare in backticks and once already inside a link, while B.kt is
    // named but was not changed.
    send(SmlConversation.TextChunk("I changed `A.kt` ([`A.kt`](${file.toUri()})) and `B.kt`.", "c1", SmlMetadata.NONE))
    send(SmlConversation.EndOfMessage("c1", SmlMetadata.NONE))

    waitFor { messages.size == 2 }
    // The destructuring expects the tool call first and the text second.
    val (call, text) = (messages[1] as ComposeMessage.BotResponse).chunks
    assertEquals("changed", (call as ComposeChunk.ToolCall<*>).response)
    // Only the bare mention of the changed file becomes a link to its URI; the existing link and
    // the unchanged B.kt stay as they were.
    assertEquals(
      "I changed [A.kt](${file.toUri()}) ([`A.kt`](${file.toUri()})) and `B.kt`.",
      (text as ComposeChunk.UnifiedMarkdown).rawMarkdown,
    )
  }

  @Test
  fun `with the TLDR mode flag the answer goes into the step the planner started, and complete_step closes it`() {
    // The flags are read from system properties, so they are set before any event and cleared in
    // finally.
    System.setProperty("studio.flags.studiobot.tldr.mode", "true")
    System.setProperty("studio.flags.studiobot.npa.ui.plan", "true")
    try {
      // The new-project agent's planner saves the plan and starts its first step, under the chat's session id.
      val context = ToolContext(project, InvocationContext.create(project, "s1"))
      // single throws unless exactly one tool has this name.
      val saveSteps = PlanTools().tools.single { it.name == "planner.save_plan_steps" }
      // Each step is a JSON string, and the handler runs before the chat's first event, so the
      // plan already exists when the answer starts.
      runBlocking { saveSteps.createHandler(context, mapOf("steps" to listOf("""{"id":"1","description":"Show the list of notes"}"""))).handle() }
      // The session id "s1" matches the one in the planner's InvocationContext, which ties the
      // answer to that plan.
      send(SmlConversation.Request("Make a notes app", "c1"), "s1")
      send(SmlConversation.TextChunk("Listing notes", "c1", SmlMetadata.NONE), "s1")
      send(SmlConversation.ToolCallChunk("c1", "t1", CompleteStepTool(), object : ToolHandler {}, emptyMap(), SmlMetadata.NONE), "s1")
      send(SmlConversation.EndOfMessage("c1", SmlMetadata.NONE), "s1")

      // Waits for the answer to finish as well, because the step's state is only checked after the
      // turn has ended.
      waitFor { messages.size == 2 && !(messages[1] as ComposeMessage.BotResponse).inProgress.value }
      val (step, call) = (messages[1] as ComposeMessage.BotResponse).chunks
      step as PlanStepChunk
      assertEquals("Show the list of notes", step.title)
      // complete_step moved the step to Done.
      assertEquals(StepState.Done, step.state.value)
      // Text streamed during the step becomes its work log instead of a top-level chunk.
      assertEquals("Listing notes", (step.workLogChunks.single() as ComposeChunk.UnifiedMarkdown).rawMarkdown)
      assertEquals("complete_step", (call as ComposeChunk.ToolCall<*>).tool.name)
    } finally {
      System.clearProperty("studio.flags.studiobot.tldr.mode")
      System.clearProperty("studio.flags.studiobot.npa.ui.plan")
      // Clearing the plan for "s1" keeps the saved step from reaching other tests that use the
      // same session id.
      PlanManager.clearPlan("s1")
    }
  }
}
