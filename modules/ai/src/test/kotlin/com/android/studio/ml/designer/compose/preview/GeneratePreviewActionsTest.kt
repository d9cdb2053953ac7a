/*
 * Runs the file-level generate-previews action against local model and AIDA servers. The servers
 * are created with the single test instance (PER_CLASS); its init points the AIDA endpoint at them
 * and swaps in the Gemini flags service, and @AfterAll closes the servers and clears the preview
 * flags. The test opens a folder containing Card.kt, waits until the AIDA model provider is active
 * and the chat's current session is listed for the user, and checks the action is hidden while its
 * flags are off. It then turns the flags on, runs the action, and polls the chat, approving each
 * tool call that asks, until the last bot response finishes. Finally it checks that the file kept
 * its source and ends with a preview for Card.
 */
package com.android.studio.ml.designer.compose.preview

import aidaserver.AidaServer
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineHistoryState
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The agent-based preview generation actions: for the Composables of a file (not the previews themselves),
 * the generator starts the preview agent in the chat's pinned agent session with a request naming them (the model
 * stand-in, behind the AIDA stand-in, acts on the request with the agent's tools).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GeneratePreviewActionsTest {
  /**
   * Declared before aidaServer because that initializer reads the model server's openAiBaseUrl,
   * and property initializers run in declaration order.
   */
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)
  /**
   * Card and Header are Composables, and Header already has HeaderPreview. The final assertion
   * therefore expects a preview for Card only, appended after this text.
   */
  private val source =
    "package demo\n\n@Composable\nfun Card(title: String) {\n  Text(text = title)\n}\n\n@Composable\nfun Header() {\n  Text(\"Header\")\n}\n\n" +
      "@Preview\n@Composable\nfun HeaderPreview() {\n  Header()\n}\n"

  /**
   * Runs at construction, before the test, so the endpoint and flags services are replaced before
   * any project or chat starts.
   */
  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
  }

  @AfterAll
  fun stop() {
    aidaServer.close()
    modelServer.close()
    // Clears the two flags the test sets, so later tests in this JVM start with them off.
    System.clearProperty("studio.flags.compose.preview.generate.preview")
    System.clearProperty("studio.flags.compose.preview.generate.preview.agentic")
  }

  @Test
  fun `generating previews for a file has the preview agent write a preview for each of the file's Composables without one`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    // toRealPath resolves symbolic links in the temporary path, so the folder opened and the file
    // looked up use the same canonical path.
    val folder = Files.createTempDirectory("project").toRealPath()
    Files.writeString(folder.resolve("Card.kt"), source)
    // Opened as the launcher opens a folder, with a module whose content root the agent's file search looks in.
    val project = ProjectUtil.openOrImport(folder)!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("Card.kt"))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    // The data context answers only project, virtual file and PSI file by key name and returns
    // null for every other key, including the editor.
    val event = AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
      when (id) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.VIRTUAL_FILE.name -> file
        CommonDataKeys.PSI_FILE.name -> PsiManager.getInstance(project).findFile(file)
        else -> null
      }
    }
    waitFor { ActiveModelProvider.getInstance().currentOrNull() is AidaModelProvider }
    val chat = ComposeAgentTimelineController.getInstance(project)
    // The agent is expected to start in the chat's current session. The wait ends only when the
    // chat shows content and that session is among those available to the signed-in user in the
    // chat's response mode.
    waitFor {
      val user = Authenticator.current().authenticationState.value.toSessionUser()
      chat.timelineState.value is TimelineState.Content &&
        SessionManager.getInstance(project).availableSessions(user, chat.responseMode).any { it.id == chat.currentSessionInfo.value?.id }
    }
    val action = ActionManager.getInstance().getAction("GenerateComposePreviewsForFileAction")!!
    action.update(event)
    // Checked before either flag is set. The second update call below must be repeated because the
    // presentation is computed only in update.
    assertFalse(event.presentation.isEnabledAndVisible, "hidden while its flags are off")

    System.setProperty("studio.flags.compose.preview.generate.preview", "true")
    System.setProperty("studio.flags.compose.preview.generate.preview.agentic", "true")
    action.update(event)
    assertTrue(event.presentation.isEnabled)
    action.actionPerformed(event)

    // The model gets the agent's request (the file and its Composables), finds and reads the file and writes the
    // previews; each tool that asks is allowed, as the chat's "Only this time" allows it.
    waitFor {
      // Each poll approves every tool call in the last message that is asking permission. Tool
      // calls that appear later are approved in later polls, until the response ends.
      chat.messages().lastOrNull()?.chunks.orEmpty().filterIsInstance<ComposeChunk.ToolCall<*>>()
        .mapNotNull { (it.toolHandler as? ToolHandlerWithApproval)?.takeIf { h -> h.state.value.approvalStatus is ApprovalStatus.AskForPermission } }
        .forEach { it.approvalProvider!!.setApprovalStatus(ApprovalStatus.ManuallyApproved) }
      // The wait ends when the last message is a bot response no longer in progress. With no
      // messages, lastOrNull is null and the check fails.
      chat.messages().lastOrNull().let { it is ComposeMessage.BotResponse && !it.inProgress.value }
    }
    val written = Files.readString(folder.resolve("Card.kt"))
    // startsWith proves the original text is untouched and endsWith checks the appended
    // CardPreview. The written text is the failure message.
    assertTrue(written.startsWith(source) && written.endsWith("@Preview\n@Composable\nfun CardPreview() {\n  Card(title = \"Sample title\")\n}\n"), written)
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * Returns an empty list unless the timeline shows content whose history holds messages.
   */
  private fun ComposeAgentTimelineController.messages(): List<ComposeMessage> =
    ((timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)?.messages.orEmpty()

  /**
   * Polls every 20 ms for up to 30 seconds, and check throws IllegalStateException with "timed
   * out". The condition is tested before any sleep, so an already-true condition returns at once.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
