/*
 * Exercises the action that ComposeStudioBotActionFactory returns from
 * fixComposeAccessibilityAction. The test first waits until the AIDA model provider is active and
 * the chat has a listed session. It then checks that the factory offers nothing until the system
 * property studio.flags.compose.ui.check.fix.with.ai is "true", and runs the action with an event
 * carrying only the project. It finally waits for a finished bot response and checks the question
 * lists the issue summary. It also checks that the answer, upper-cased from the request, contains
 * "## ISSUE 1", the file name and its code.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import aidaserver.AidaServer
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineHistoryState
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.tools.idea.compose.preview.ComposeStudioBotActionFactory
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.test.assertNull
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * Fix accessibility issues: the preview issue panel's action (from the registered factory, behind its flag) starts the accessibility agent in the chat's agent session with the issues'
 * summaries, and the agent asks the model to fix each issue with its file's code (the model stand-in, behind the AIDA
 * stand-in, echoes the last request in capitals).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FixAccessibilityIssueActionTest {
  /**
   * Port 0 lets the operating system choose free ports; the AIDA server forwards to the model
   * server, so the model server is created first.
   */
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)

  /**
   * Config path first, before any settings service is read. The AidaEndpoint service is then
   * replaced by an instance created after the address property names the local AIDA server.
   */
  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
  }

  @AfterAll
  fun stop() {
    aidaServer.close()
    modelServer.close()
  }

  @Test
  fun `the agent is asked to fix each issue with its file's code`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val folder = Files.createTempDirectory("project").toRealPath()
    // The line with contentDescription = null is what the answer must echo upper-cased as
    // "CONTENTDESCRIPTION = NULL".
    Files.writeString(folder.resolve("Card.kt"), "@Composable\nfun Card() {\n  Icon(Icons.Default.Add, contentDescription = null)\n}\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("Card.kt"))!!
    // Only PROJECT is answered; the action needs no editor or file from the event because the
    // issue carries its file.
    val event = AnActionEvent.createFromDataContext("ComposePreviewIssues", null) { id ->
      if (id == CommonDataKeys.PROJECT.name) project else null
    }
    waitFor { ActiveModelProvider.getInstance().currentOrNull() is AidaModelProvider }
    val chat = ComposeAgentTimelineController.getInstance(project)
    // The action is run only once the timeline shows content and the current session is one
    // SessionManager lists for the signed-in user.
    waitFor {
      val user = Authenticator.current().authenticationState.value.toSessionUser()
      chat.timelineState.value is TimelineState.Content &&
        SessionManager.getInstance(project).availableSessions(user, chat.responseMode).any { it.id == chat.currentSessionInfo.value?.id }
    }
    val issue = VisualLintRenderIssue("Missing content description", "The icon has no contentDescription.", listOf(file))
    // The preview issue panel asks the registered factory for the fix; the flag lets it offer one.
    val factory = ComposeStudioBotActionFactory.EP_NAME.extensionList.single()
    // Checked before the property is set, so this shows the factory's flag gate.
    assertNull(factory.fixComposeAccessibilityAction(listOf(issue)))
    System.setProperty("studio.flags.compose.ui.check.fix.with.ai", "true")
    val action = factory.fixComposeAccessibilityAction(listOf(issue))!!
    action.update(event)
    assertTrue(event.presentation.isEnabled)
    action.actionPerformed(event)

    // Done once the last message is a bot response whose inProgress is false.
    waitFor { chat.messages().lastOrNull().let { it is ComposeMessage.BotResponse && !it.inProgress.value } }
    val question = chat.messages().filterIsInstance<ComposeMessage.UserQuestion>().last().userPromptText()
    // The question lists each issue summary as a "- " bullet line.
    assertTrue("- Missing content description" in question, question)
    val answer = (chat.messages().last() as ComposeMessage.BotResponse).chunks
      .filterIsInstance<ComposeChunk.UnifiedMarkdown>().joinToString("") { it.rawMarkdown }
    // All three markers are checked together; the answer is passed as the failure message for a
    // readable failure.
    assertTrue("## ISSUE 1" in answer && "CARD.KT" in answer && "CONTENTDESCRIPTION = NULL" in answer, answer)
    ProjectManager.getInstance().closeProject(project)
    System.clearProperty("studio.flags.compose.ui.check.fix.with.ai")
  }

  private fun ComposeAgentTimelineController.messages(): List<ComposeMessage> =
    ((timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)?.messages.orEmpty()

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
