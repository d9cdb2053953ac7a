/*
 * Tests the preview agent actions registered beside the transform against local servers set up
 * once per test instance. openProject is the shared setup: it writes Card.kt with one sized
 * preview and opens it in the editor with the caret inside the preview's body. It then waits for
 * the AIDA model provider and a ready chat session and returns a data context event. Two tests run
 * an action and wait in answer for a question and one finished bot response, then look for
 * uppercase phrases of the agent's prompt in the response. The third writes an .aiexclude and
 * checks that the image supplier is never called and that an "excluded from AI" notification is
 * shown.
 */
package com.android.studio.ml.designer.compose.preview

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
import com.android.studio.ml.designer.compose.preview.agents.actions.AlignUiToTargetImageAction
import com.intellij.notification.Notification
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The preview agent actions registered beside the transform: aligning the preview's UI to an image the user picks and
 * fixing the preview's render issues, each handing its agent to the chat's Agent mode (model stand-in behind the AIDA
 * stand-in, which echoes the agent's prompt).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PreviewAgentActionsTest {
  /**
   * Declared before aidaServer because that initializer reads this server's openAiBaseUrl, and
   * properties initialize in declaration order.
   */
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)
  /**
   * A getter, so each use fetches the settings service again instead of holding one from
   * construction.
   */
  private val settings get() = StudioBotAppSettings.getInstance()
  private val source = "package demo\n\n@Preview(widthDp = 200, heightDp = 100)\n@Composable\nfun CardPreview() {\n  Text(text = \"Card\")\n}\n"
  /**
   * The tests need only a small image in the blob form used as the picked target, since they check
   * that exactly one attachment arrives and not what it shows.
   */
  private val target = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).toBlob()

  /**
   * Runs before any test, so every project opened later uses the AIDA endpoint built with the
   * local address.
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
  fun `aligning to a picked image starts the agent in the chat with that image and the agent's prompt reaches the model`() {
    val (project, e) = openProject()
    // The registered action is only updated to check it is visible. The instance performed below
    // is built with a lambda that supplies the image instead of asking the user.
    val registered = ActionManager.getInstance().getAction("AlignUiToTargetImageAction")!!
    registered.update(e)
    assertTrue(e.presentation.isEnabledAndVisible)

    AlignUiToTargetImageAction { target }.actionPerformed(e)

    val answer = answer(project)
    // The chat's first message is the user's question, and it must carry exactly the one picked
    // image.
    val question = chat(project).messages().first() as ComposeMessage.UserQuestion
    assertEquals(1, question.imageAttachments.size)
    // The response is expected to echo the agent's prompt, so this uppercase phrase from that
    // prompt shows the prompt reached the model.
    assertTrue("SENIOR ANDROID DEVELOPER" in answer, answer)
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `fixing render issues starts the agent in the chat with the issues, none from the stand-in renderer`() {
    val (project, e) = openProject()
    // Looked up by id and both updated and performed, with no image involved.
    val action = ActionManager.getInstance().getAction("FixRenderIssuesAction")!!
    action.update(e)
    assertTrue(e.presentation.isEnabledAndVisible)

    action.actionPerformed(e)

    val answer = answer(project)
    // The render issues list itself is not checked, only that the agent's fix-render-issues prompt
    // reached the model.
    assertTrue("FIX THE FOLLOWING RENDER ISSUES" in answer, answer)
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `a preview file excluded from AI is refused before an image is asked for`() {
    val (project, e) = openProject()
    // Written after the project is open. The pattern *.kt covers Card.kt, the file the event
    // points at.
    Files.writeString(Path.of(project.basePath!!, ".aiexclude"), "*.kt\n")
    var asked = false
    // asked changes only if the action calls the supplier, so false afterwards shows the refusal
    // came before any image was requested.
    AlignUiToTargetImageAction { asked = true; target }.actionPerformed(e)
    assertEquals(false, asked)
    // Only notifications for this project are read, and one of them must carry the exclusion text.
    val shown = NotificationsManager.getNotificationsManager().getNotificationsOfType(Notification::class.java, project)
    assertTrue(shown.any { "excluded from AI" in it.content })
    ProjectManager.getInstance().closeProject(project)
  }

  /** A project with a preview's file open and the caret in the preview; the chat ready for Agent mode. */
  private fun openProject(): Pair<Project, AnActionEvent> {
    // Both settings are written before the project opens and are not reset afterwards, so every
    // test in the class runs with them on.
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    settings.isPreviewAttachmentEnabled = true
    val folder: Path = Files.createTempDirectory("project").toRealPath()
    Files.writeString(folder.resolve("Card.kt"), source)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("Card.kt"))!!
    FileEditorManager.getInstance(project).openFile(file, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // The editor holds exactly source, so the offset of the first "Text(" falls inside the body of
    // CardPreview.
    editor.caretModel.moveToOffset(source.indexOf("Text("))
    waitFor { ActiveModelProvider.getInstance().currentOrNull() is AidaModelProvider }
    val controller = chat(project)
    waitFor {
      val user = Authenticator.current().authenticationState.value.toSessionUser()
      controller.timelineState.value is TimelineState.Content &&
        SessionManager.getInstance(project).availableSessions(user, controller.responseMode).any { it.id == controller.currentSessionInfo.value?.id }
    }
    // The event is built after both waits, so an action run with it finds the model provider and
    // chat session ready.
    return project to event(project, file, editor)
  }

  /**
   * Unlike a file-only context, this one also answers EDITOR, so the actions can read the caret
   * inside the preview.
   */
  private fun event(project: Project, file: VirtualFile, editor: Editor) = AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.VIRTUAL_FILE.name -> file
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.PSI_FILE.name -> PsiManager.getInstance(project).findFile(file)
      else -> null
    }
  }

  private fun chat(project: Project) = ComposeAgentTimelineController.getInstance(project)

  /** The text of the agent's finished answer. */
  private fun answer(project: Project): String {
    val controller = chat(project)
    // Expects exactly two messages, the question and one response. The cast assumes the second is
    // a bot response, and a ClassCastException is not caught by waitFor.
    waitFor { controller.messages().size == 2 && (controller.messages().last() as ComposeMessage.BotResponse).inProgress.value.not() }
    // Joins the raw markdown of the text chunks only, so tool-call and other chunks add nothing to
    // the answer.
    return (controller.messages().last() as ComposeMessage.BotResponse).chunks
      .filterIsInstance<ComposeChunk.UnifiedMarkdown>().joinToString("") { it.rawMarkdown }
  }

  private fun ComposeAgentTimelineController.messages(): List<ComposeMessage> =
    ((timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)?.messages.orEmpty()

  /**
   * Polls every 20 ms for up to 30 seconds and throws IllegalStateException "timed out" after
   * that.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    // The session list may be read while the chat adds to it: that counts as not yet.
    while (!(try { condition() } catch (e: ConcurrentModificationException) { false })) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
