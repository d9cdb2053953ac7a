/*
 * Builds a Gradle project whose app module applies the Android application plugin, with Card.kt
 * holding a @Preview. A comment line in Card.kt names visual_lint_service_tool with the file's
 * absolute path and the composable name. The test opens Card.kt and puts the caret in IconButton.
 * It builds an event with project, editor and PSI file, waits until the model provider and chat
 * session are ready, sets the flag property, and runs the factory's fixVisualLintIssuesAction. It
 * then reads the streamed answer for the tool's report on the rendered preview.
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
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * Fix visual lint issues: the preview issue panel's fix (from the registered factory, behind its flag) starts the visual
 * lint agent with the issues and the preview's `visual_lint_service_tool`, which renders the preview at the caret and
 * analyses its views (the model stand-in, behind the AIDA stand-in, calls the tool the file's comment names).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FixVisualLintIssuesActionTest {
  /**
   * Port 0 lets the operating system pick free ports; the AIDA server forwards to the model
   * server's base URL.
   */
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)

  /**
   * Config path before any settings read, then a new AidaEndpoint service created after its
   * address property is set.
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
  fun `the agent gets the issues and the tool reports the rendered preview's issues`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    // toRealPath resolves symbolic links, so the absolute path written into Card.kt matches the
    // path the project and LocalFileSystem report.
    val root = Files.createTempDirectory("App").toRealPath()
    root.resolve("settings.gradle.kts").writeText("include(\":app\")\n")
    root.resolve("app").createDirectories().resolve("build.gradle.kts").writeText("plugins {\n  id(\"com.android.application\")\n}\n")
    val path = root.resolve("app/src/main/java/demo").createDirectories().resolve("Card.kt")
    val source = "package demo\n\n// visual_lint_service_tool {\"filePath\": \"$path\", \"composableName\": \"CardPreview\"}\n@Preview\n" +
      "@Composable\nfun CardPreview() {\n  IconButton(onClick = {}, modifier = Modifier.size(24.dp)) {\n    Icon(Icons.Default.Add, contentDescription = null)\n  }\n}\n"
    path.writeText(source)
    val project = ProjectManager.getInstance().loadAndOpenProject(root.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // Puts the caret inside CardPreview, the preview the tool is expected to render.
    editor.caretModel.moveToOffset(source.indexOf("IconButton"))
    val event = AnActionEvent.createFromDataContext("ComposePreviewIssues", null) { id ->
      when (id) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.EDITOR.name -> editor
        CommonDataKeys.PSI_FILE.name -> PsiManager.getInstance(project).findFile(file)
        else -> null
      }
    }
    waitFor { ActiveModelProvider.getInstance().currentOrNull() is AidaModelProvider }
    val chat = ComposeAgentTimelineController.getInstance(project)
    waitFor {
      val user = Authenticator.current().authenticationState.value.toSessionUser()
      chat.timelineState.value is TimelineState.Content &&
        SessionManager.getInstance(project).availableSessions(user, chat.responseMode).any { it.id == chat.currentSessionInfo.value?.id }
    }
    // Set before the factory is asked; without it the factory may return null and the !! below
    // would fail.
    System.setProperty("studio.flags.compose.ui.check.fix.with.ai", "true")
    val issue = VisualLintRenderIssue("Missing content description", "The icon has no contentDescription.", listOf(file))
    val action = ComposeStudioBotActionFactory.EP_NAME.extensionList.single().fixVisualLintIssuesAction(listOf(issue))!!
    action.update(event)
    assertTrue(event.presentation.isEnabled)
    action.actionPerformed(event)

    // Polls the answer text rather than message count, because the tool's report arrives inside
    // the streamed bot response.
    waitFor { chat.answer().contains("messages received") }
    val question = chat.messages().filterIsInstance<ComposeMessage.UserQuestion>().last().userPromptText()
    // The issue given to the action must appear as a "- " bullet in the question.
    assertTrue("- Missing content description" in question, question)
    val answer = chat.answer()
    assertTrue("Summary: Touch target size too small" in answer && "app/src/main/java/demo/Card.kt:7" in answer, answer)
    assertTrue("Summary: Missing content description" in answer && "Card.kt:8" in answer, answer)
    ProjectManager.getInstance().closeProject(project)
    System.clearProperty("studio.flags.compose.ui.check.fix.with.ai")
  }

  private fun ComposeAgentTimelineController.messages(): List<ComposeMessage> =
    ((timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)?.messages.orEmpty()

  /**
   * Joins the raw markdown of the last message's UnifiedMarkdown chunks; empty when the last
   * message is not a bot response or there is none.
   */
  private fun ComposeAgentTimelineController.answer(): String =
    (messages().lastOrNull() as? ComposeMessage.BotResponse)?.chunks?.filterIsInstance<ComposeChunk.UnifiedMarkdown>()?.joinToString("") { it.rawMarkdown }.orEmpty()

  /**
   * Polls every 20 ms for up to 30 000 ms, then check throws "timed out".
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    // A ConcurrentModificationException thrown by the condition counts as false, so a read that
    // overlaps a change to the message chunks is retried instead of failing the test.
    while (!(try { condition() } catch (e: ConcurrentModificationException) { false })) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
