/*
 * Runs a whole agent turn against a local ModelServer: a project with one Kotlin file is opened,
 * the model is chosen, and a query asks for a replace_text edit. The test approves the edit in the
 * chat, then waits for the changes drawer to list it. Rejecting it in the drawer must restore the
 * document. Flags and config and system paths are set before settings or the project load; the
 * context sharing mode is saved first and restored in finally.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineHistoryState
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState.AgentChange
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.Test

/** The agent changes drawer: an agent turn's approved edit is proposed in the drawer, whose Reject puts the old text back. */
class AgentChangesDrawerJobTest {
  @Test
  fun `the agent's edit lands in the changes drawer, and rejecting it there rolls the file back`() {
    // Port 0 picks a free port, and a chunk delay of 0 streams without pauses.
    val server = ModelServer(port = 0, chunkDelayMillis = 0)
    System.setProperty("studio.flags.gemini.agent.changes.drawer", "true")
    // Fresh config and system folders keep this run's settings and stored sessions out of any
    // other run.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val settings = StudioBotAppSettings.getInstance()
    val sharing = settings.contextSharingMode
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    // Registers the server as a local provider whose data is its port as a string.
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    // toRealPath resolves symbolic links, so the absolute path written into the query is the real
    // one.
    val folder = Files.createTempDirectory("project").toRealPath()
    val source = folder.resolve("Hello.kt").also { it.writeText("fun hello() = 42\n") }
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    try {
      // The active model provider loads asynchronously after the state is saved.
      waitFor { ActiveModelProvider.getInstance().currentOrNull() != null }
      val picker = ChatModelPicker.getInstance()
      // single fails unless exactly one available model id ends with the server's MODEL_ID.
      runBlocking { picker.setChatModel(picker.availableModelIds().single { it.id.endsWith(ModelServer.MODEL_ID) }) }
      val controller = ComposeAgentTimelineController.getInstance(project)
      // Waits until the timeline shows content and the current session is among the stored
      // sessions for the current user and response mode, so the query has a session to land in.
      waitFor {
        val sessions = SessionManager.getInstance(project).availableSessions(Authenticator.current().authenticationState.value.toSessionUser(), controller.responseMode)
        controller.timelineState.value is TimelineState.Content && sessions.any { it.id == controller.currentSessionInfo.value?.id }
      }
      // Every chunk of every message, or empty while the timeline has no content or no messages.
      fun chunks() = ((controller.timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)
        ?.messages.orEmpty().flatMap { it.chunks }

      // The query names replace_text with JSON arguments: the absolute file path, the old text "=
      // 42" and the new text "= 43".
      controller.queryBoxController.queryBoxState.textFieldState
        .setTextAndPlaceCursorAtEnd("""Edit: replace_text {"absolutePath": "$source", "oldText": "= 42", "newText": "= 43"}""")
      controller.submitUserQuery(controller.timelineState.value as TimelineState.Content, ActiveModelProvider.getInstance().currentOrNull()!!)
      // The user accepts the edit in the chat; the turn ends and the drawer proposes the change.
      fun edit() = chunks().firstNotNullOfOrNull { ((it as? ComposeChunk.ToolCall<*>)?.toolHandler as? SingleFileEditHandler)?.approvalProvider }
      waitFor { edit() != null }
      // Manual approval lets the edit write the file, after which the turn ends.
      edit()!!.setApprovalStatus(ApprovalStatus.ManuallyApproved)
      val drawer = controller.agentChangesDrawerState!!
      waitFor { drawer.changes.isNotEmpty() }
      val change = drawer.changes.single()
      // The drawer holds the path relative to the project folder and the file's text from before
      // the edit.
      assertEquals("Hello.kt" to "fun hello() = 42\n", change.relativePath to change.oldText)
      assertEquals("fun hello() = 43\n", source.readText())

      // The rollback runs on the Swing event thread, and invokeAndWait returns only after it is
      // done.
      SwingUtilities.invokeAndWait { drawer.rollbackChange(change) }
      assertEquals(AgentChange.Status.REJECTED, change.status)
      // The check reads the in-memory Document, where the rollback writes, not the file on disk.
      assertEquals("fun hello() = 42\n", FileDocumentManager.getInstance().getDocument(change.file)!!.text)
      // A rejected change is removed from the drawer's list.
      assertEquals(emptyList(), drawer.changes.toList())
    } finally {
      ProjectManager.getInstance().closeProject(project)
      settings.contextSharingMode = sharing
      System.clearProperty("studio.flags.gemini.agent.changes.drawer")
      server.close()
    }
  }

  /**
   * Polls every 20 ms for up to 30 s, and check throws IllegalStateException("timed out") once the
   * deadline passes.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
