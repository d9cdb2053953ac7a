package com.android.studio.ml.bot.commands

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineHistoryState
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The chat's local commands typed in the query box of the registered Chat timeline controller. */
class ChatCommandsJobTest {
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)
  private var project: Project? = null

  @AfterEach
  fun stop() {
    project?.let { ProjectManager.getInstance().closeProject(it) }
    server.close()
  }

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    // The sessions are listed while the project's services may still be changing them; such a read counts as not yet.
    while (!(runCatching(condition).getOrNull() ?: false)) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }

  private fun openChat(): ComposeChatTimelineController {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    waitFor { ActiveModelProvider.getInstance().currentOrNull() != null }
    val picker = ChatModelPicker.getInstance()
    runBlocking { picker.setChatModel(picker.availableModelIds().single { it.id.endsWith(ModelServer.MODEL_ID) }) }
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!.also { project = it }
    val controller = ComposeChatTimelineController.getInstance(project)
    // The controller starts on the guest's session, then shows the signed-in user's.
    waitFor {
      val sessions = SessionManager.getInstance(project)
        .availableSessions(Authenticator.current().authenticationState.value.toSessionUser(), controller.responseMode)
      controller.timelineState.value is TimelineState.Content && sessions.any { it.id == controller.currentSessionInfo.value?.id }
    }
    return controller
  }

  private fun ComposeChatTimelineController.messages(): List<ComposeMessage> =
    ((timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)?.messages.orEmpty()

  private fun ComposeMessage.text(): String = chunks.joinToString("") { (it as? ComposeChunk.UnifiedMarkdown)?.rawMarkdown ?: "" }

  @Test
  fun `a typed command answers in the chat, an unknown one says so, and save writes the conversation`() {
    val controller = openChat()
    fun messages() = controller.messages()
    fun ask(query: String): String {
      val before = messages().size
      controller.queryBoxController.queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd(query)
      controller.submitUserQuery(controller.timelineState.value as TimelineState.Content, ActiveModelProvider.getInstance().currentOrNull()!!)
      waitFor { messages().size == before + 2 && (messages().last() as ComposeMessage.BotResponse).inProgress.value.not() }
      return messages().last().text()
    }

    assertTrue(ask("hello").startsWith("You said: \"HELLO\""))
    assertTrue(ask("/help").contains("`/help`, `/?`"))
    assertTrue(ask("/nosuch").contains("Unknown command `/nosuch`"))
    val file = Files.createTempDirectory("export").resolve("chat.md")
    assertTrue(ask("/save $file").startsWith("Saved conversation to clipboard and to [$file]"))
    val saved = Files.readString(file)
    assertTrue(saved.startsWith("# Gemini Conversation Log") && saved.contains("hello") && saved.contains("You said: \"HELLO\""), saved)
    assertEquals(8, messages().size)
  }

  @Test
  fun `a prompt another tool sends (the trace viewer's Ask AI) shows as a question in the Chat tab and is answered`() {
    val controller = openChat()
    val project = project!!
    BotToolWindowService.getInstance(project).sendQuery(buildPrompt(project) { userMessage { text("why is frame 3 slow", emptyList()) } }, "Why is frame 3 slow?")
    waitFor { controller.messages().size == 2 && (controller.messages().last() as ComposeMessage.BotResponse).inProgress.value.not() }
    assertEquals("Why is frame 3 slow?", (controller.messages().first().chunks.single() as ComposeChunk.Text).text)
    assertTrue(controller.messages().last().text().startsWith("You said: \"WHY IS FRAME 3 SLOW\""), controller.messages().last().text())
  }
}
