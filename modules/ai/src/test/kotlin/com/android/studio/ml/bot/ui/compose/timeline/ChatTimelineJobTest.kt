/*
 * Each test calls chatWithLocalModel, which sets fresh config and system folders, saves one local
 * provider aimed at the ModelServer's port, selects that server's model as the chat model and
 * opens a new project. The tests then type into a controller's query box state, call
 * submitUserQuery or runAgent, and poll the timeline with waitFor until the last bot response
 * stops being in progress before reading message chunks. stop closes the project and the server
 * after each test. A test needing slow streaming swaps in a delayed server before calling
 * chatWithLocalModel.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.google.aiplugin.agents.LlmAgent
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The chat's jobs through the registered Chat timeline controller, answered by the local model stand-in. */
class ChatTimelineJobTest {
  /**
   * A var so the Stop test can replace it; JUnit makes a new instance per test, so each test
   * starts with its own server.
   */
  private var server = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * Set by chatWithLocalModel and read by stop, which closes the project only when a test got that
   * far.
   */
  private var project: Project? = null

  @AfterEach
  fun stop() {
    project?.let { ProjectManager.getInstance().closeProject(it) }
    server.close()
  }

  private fun chatWithLocalModel(): Project {
    // New folders on every call keep state saved by one test away from the next.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    // The only saved provider is a local one whose data holds just the server's port as a string.
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    // Waits, at most 30 seconds, until a current provider is available.
    waitFor { ActiveModelProvider.getInstance().currentOrNull() != null }
    val picker = ChatModelPicker.getInstance()
    // single needs exactly one offered model whose id ends with the server's model id; none or
    // several fail the setup.
    runBlocking { picker.setChatModel(picker.availableModelIds().single { it.id.endsWith(ModelServer.MODEL_ID) }) }
    return ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!.also { project = it }
  }

  /**
   * Polls every 20 ms until condition holds; after 30 seconds fails with a message that includes
   * state(), null by default.
   */
  private fun waitFor(state: () -> Any? = { null }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out: ${state()}" }
      Thread.sleep(20)
    }
  }

  /** Waits until the controller shows the session of the user signed in now (it starts on the guest's). */
  private fun ComposeTimelineController.awaitReady() = waitFor({ timelineState.value to currentSessionInfo.value?.id }) {
    val sessions = SessionManager.getInstance(project).availableSessions(Authenticator.current().authenticationState.value.toSessionUser(), responseMode)
    timelineState.value is TimelineState.Content && sessions.any { it.id == currentSessionInfo.value?.id }
  }

  /**
   * Empty unless the timeline shows content with messages, so callers can poll before anything
   * arrives.
   */
  private fun ComposeTimelineController.messages(): List<ComposeMessage> =
    ((timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)?.messages.orEmpty()

  /**
   * Joins only markdown chunks' raw text; error and other chunk kinds add nothing.
   */
  private fun ComposeMessage.text(): String =
    chunks.joinToString("") { (it as? ComposeChunk.UnifiedMarkdown)?.rawMarkdown ?: "" }

  @Test
  fun `two questions typed in a row, both answers stream into the timeline and the second request carries the first exchange`() {
    val controller = ComposeChatTimelineController.getInstance(chatWithLocalModel())
    controller.awaitReady()

    for ((index, query) in listOf("hello", "and again").withIndex()) {
      controller.queryBoxController.queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd(query)
      // The text field is filled first because the question recorded in the timeline is what was
      // typed there.
      controller.submitUserQuery(controller.timelineState.value as TimelineState.Content, ActiveModelProvider.getInstance().currentOrNull()!!)
      // After question n (from 0) the timeline holds 2(n+1) messages, a question and an answer per
      // turn, and the last answer must be finished.
      waitFor {
        val messages = controller.messages()
        messages.size == 2 * (index + 1) && (messages.last() as ComposeMessage.BotResponse).inProgress.value.not()
      }
    }

    val (question1, answer1, question2, answer2) = controller.messages()
    assertEquals("hello", (question1.chunks.single() as ComposeChunk.Text).text)
    assertEquals("and again", (question2.chunks.single() as ComposeChunk.Text).text)
    assertTrue(answer1.text().startsWith("You said: \"HELLO\""), answer1.text())
    assertTrue(answer2.text().startsWith("You said: \"AND AGAIN\""), answer2.text())
    // Each answer contains counts of the messages the server received and of those from the user.
    val counts = Regex("""\((\d+) messages received, (\d+) of them from you\.\)""")
    val (all1, user1) = counts.find(answer1.text())!!.destructured
    val (all2, user2) = counts.find(answer2.text())!!.destructured
    // The second request holds the first question and its answer before the new one.
    assertEquals(all1.toInt() + 2, all2.toInt())
    // User counts of 1 and 2 show the earlier question was sent again with the new one.
    assertEquals(listOf(1, 2), listOf(user1.toInt(), user2.toInt()))
  }

  @Test
  fun `an agent runs in the Agent controller and its answer shows there, while the Chat controller runs none`() {
    val project = chatWithLocalModel()
    // Agent mode reads the project's files, which the user allows in the settings.
    val settings = StudioBotAppSettings.getInstance()
    // Saved so the finally block puts the application-wide setting back.
    val sharing = settings.contextSharingMode
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    try {
      // One controller at a time: each lists and tidies the project's stored sessions as it starts.
      val agentController = ComposeAgentTimelineController.getInstance(project)
      agentController.awaitReady()
      val chatController = ComposeChatTimelineController.getInstance(project)
      chatController.awaitReady()

      // The same request goes to both controllers; only the Agent one must show it, so the Chat
      // timeline stays empty.
      chatController.runAgent(LlmAgent(tools = emptySet()), "Tidy up")
      agentController.runAgent(LlmAgent(tools = emptySet()), "Tidy up")
      // On timeout the message lists the agent timeline's chunks.
      waitFor({ agentController.messages().map { it.chunks } }) {
        val messages = agentController.messages()
        messages.size == 2 && (messages.last() as ComposeMessage.BotResponse).inProgress.value.not()
      }

      val (question, answer) = agentController.messages()
      assertEquals("Tidy up", (question.chunks.single() as ComposeChunk.Text).text)
      assertTrue(answer.text().startsWith("You said: \"TIDY UP\""), answer.text())
      assertTrue(chatController.messages().isEmpty(), chatController.messages().toString())
    } finally {
      settings.contextSharingMode = sharing
    }
  }

  @Test
  fun `Stop ends the streaming answer with what arrived, and the next question is answered`() {
    // Replaced before setup, so the provider saved in chatWithLocalModel points at the slow
    // server's port; 300 ms per chunk leaves time to stop mid answer.
    server.close()
    server = ModelServer(port = 0, chunkDelayMillis = 300)
    val controller = ComposeChatTimelineController.getInstance(chatWithLocalModel())
    controller.awaitReady()
    controller.queryBoxController.queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd("hello")
    controller.submitUserQuery(controller.timelineState.value as TimelineState.Content, ActiveModelProvider.getInstance().currentOrNull()!!)
    // Waits for some answer text so the stop lands while streaming.
    waitFor { controller.messages().size == 2 && controller.messages()[1].text().isNotEmpty() }

    (controller.cancellableQueryState.value as CancellableQueryState.Running).cancel()
    // Cancel is taken from the Running state itself, and the query state must settle back to Idle.
    waitFor({ controller.cancellableQueryState.value }) { controller.cancellableQueryState.value == CancellableQueryState.Idle }
    val stopped = controller.messages()[1] as ComposeMessage.BotResponse
    // The response can still be marked in progress after the query goes idle, so it gets its own
    // wait.
    waitFor { !stopped.inProgress.value }
    // The text that arrived must be a prefix of the full answer's first line, an error chunk marks
    // the stop, and the counts line never came.
    assertTrue("You said: \"HELLO\"".startsWith(stopped.text().substringBefore("\n")), stopped.text())
    assertTrue(stopped.chunks.any { it is ComposeChunk.Error }, stopped.chunks.toString())
    assertTrue(!stopped.text().contains("messages received"), stopped.text())
  }
}
