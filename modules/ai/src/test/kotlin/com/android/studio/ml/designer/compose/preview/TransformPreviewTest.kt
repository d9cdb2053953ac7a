/*
 * Exercises the preview transform action in a real opened project. openProject writes Greeting.kt,
 * Badge.kt and Unrelated.kt to a temp folder and opens Greeting.kt, and event wraps project, file,
 * editor and PSI file as an EditorPopup action event. The first test waits until the AIDA model
 * provider is active and the chat has a listed session, then runs TransformPreviewAgent, approves
 * the edit tool's permission request and checks the attachment and the file on disk. The other
 * tests cover the action's error and early-return paths and which files collectContextFiles picks.
 * With the PER_CLASS lifecycle, one pair of local servers serves every test and stop closes them.
 */
package com.android.studio.ml.designer.compose.preview

import aidaserver.AidaServer
import com.android.studio.ml.Authenticator
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineHistoryState
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.designer.compose.preview.agents.TransformPreviewAgent
import com.android.studio.ml.designer.compose.preview.agents.actions.TransformPreviewAction
import com.android.studio.ml.designer.compose.preview.transform.collectContextFiles
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.permissions.PermissionSettings
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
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
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The transform of a Compose preview: the action takes the `@Preview` function at the caret, renders it and hands
 * [TransformPreviewAgent] to the chat's Agent mode, answered through the AIDA stand-in by the model stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TransformPreviewTest {
  /**
   * Port 0 lets the operating system pick a free port, so the servers' real ports are read back
   * from the objects rather than fixed.
   */
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * The AIDA server forwards to the model server's OpenAI-style base URL, so the model server must
   * exist first and this declaration order matters.
   */
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)
  /**
   * A getter rather than a stored value, because property initializers run before init; a stored
   * instance would be fetched before init has pointed idea.config.path at a fresh temp folder.
   */
  private val settings get() = StudioBotAppSettings.getInstance()
  /**
   * Caret positions come from indexOf on this text: the first "Text(" lies in Greeting, which is
   * no preview, while "Greeting(\"Android\")" and "Badge()" lie inside GreetingPreview. "Text(text
   * = " occurs exactly once, so the expected file after the edit is a single replacement.
   */
  private val source = "package demo\n\n@Composable\nfun Greeting(name: String) {\n  Text(text = \"Hello \$name!\")\n}\n\n" +
    "@Preview(widthDp = 240, heightDp = 120)\n@Composable\nfun GreetingPreview() {\n  Greeting(\"Android\")\n  Badge()\n}\n"

  /**
   * Runs once for the whole class. The config path must be set before any settings service is
   * read. The AidaEndpoint service is replaced by an instance created after the address property
   * points at the local AIDA server.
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
  fun `the agent of a transform starts in the chat with the rendered preview and edits the composable's file as asked`() {
    val (project, file, editor) = openProject()
    // Settings are set before anything reads them for the request; each test sets them again
    // because the settings instance is shared across tests.
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    settings.isPreviewAttachmentEnabled = true
    // The registered flags (the permission model on) and no permission given yet: the edit asks first.
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
    // Clearing stored permission states means the edit tool has no earlier grant and must stop at
    // AskForPermission, which the wait below relies on.
    PermissionSettings.getPermissionSettings().idToState.clear()
    // Model provider selection happens asynchronously, so this polls instead of checking once.
    waitFor { ActiveModelProvider.getInstance().currentOrNull() is AidaModelProvider }
    val controller = ComposeAgentTimelineController.getInstance(project)
    // The agent is started only when the timeline shows content and the current session is among
    // those SessionManager lists for the signed-in user and the controller's response mode.
    waitFor {
      val user = Authenticator.current().authenticationState.value.toSessionUser()
      controller.timelineState.value is TimelineState.Content &&
        SessionManager.getInstance(project).availableSessions(user, controller.responseMode).any { it.id == controller.currentSessionInfo.value?.id }
    }
    // The instance registered under the id "TransformPreviewAction", so update runs on the same
    // object the IDE would invoke.
    val action = ActionManager.getInstance().getAction("TransformPreviewAction") as TransformPreviewAction
    // The caret sits inside GreetingPreview, a @Preview function, so update enables the action and
    // a preview context resolves.
    editor.caretModel.moveToOffset(source.indexOf("Greeting(\"Android\")"))
    val e = event(project, file, editor)
    action.update(e)
    assertTrue(e.presentation.isEnabledAndVisible)
    // getOrThrow fails the test if no context resolves; the context supplies the rendered image
    // and the preview function used below.
    val context = action.getComposePreviewActionContext(e).getOrThrow()

    // What the action does with the user's request once it is sent from its balloon; the model stand-in calls the
    // tool that the request names.
    val request = """replace_text {"absolutePath": "${file.path}", "oldText": "Text(text = ", "newText": "Text(fontSize = 32.sp, text = "}"""
    // runAgent runs on the event dispatch thread and invokeAndWait blocks until it returns. The
    // single image blob is what the later assertion counts as one attachment.
    ApplicationManager.getApplication().invokeAndWait {
      BotToolWindowService.getInstance(project).runAgent(
        TransformPreviewAgent(project, context, request, ToolsProvider.getTools(project)),
        "Transform the preview: $request",
        listOf(context.image.toBlob()),
      )
    }

    // The edit waits for the user's permission, given as the chat's "Only this time" gives it.
    var edit: ToolHandlerWithApproval? = null
    // edit is a var set inside the lambda so the handler found while polling is still available
    // afterwards. The condition holds only once the first approval-taking tool handler in the last
    // message reports AskForPermission with non-null missing permissions.
    waitFor {
      edit = controller.messages().lastOrNull()?.chunks.orEmpty().filterIsInstance<ComposeChunk.ToolCall<*>>()
        .firstNotNullOfOrNull { it.toolHandler as? ToolHandlerWithApproval }
      (edit?.state?.value?.approvalStatus as? ApprovalStatus.AskForPermission)?.missingPermissions != null
    }
    // The !! operators fail the test if the handler has no approval provider.
    edit!!.approvalProvider!!.setApprovalStatus(ApprovalStatus.ManuallyApproved)
    // Two messages means the user question and the bot response. Waiting until the response is no
    // longer in progress lets the edit and answer finish before the assertions.
    waitFor { controller.messages().size == 2 && (controller.messages().last() as ComposeMessage.BotResponse).inProgress.value.not() }
    // The preview's rendering goes with the question, and the composable's file is changed on disk.
    assertEquals(1, (controller.messages().first() as ComposeMessage.UserQuestion).imageAttachments.size)
    // Reading through NIO checks the saved file on disk, not only the editor's document.
    assertEquals(source.replace("Text(text = ", "Text(fontSize = 32.sp, text = "), Files.readString(file.toNioPath()))
    // Each test opens its own temp project, so closing it keeps projects from piling up across
    // tests.
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `with no preview at the caret the action says so, and without preview attachment it starts nothing`() {
    val (project, file, editor) = openProject()
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    settings.isPreviewAttachmentEnabled = true
    // A freshly constructed action, not the registered instance; the preview lookup does not
    // depend on registration.
    val action = TransformPreviewAction()
    // The caret in a composable that is no preview.
    editor.caretModel.moveToOffset(source.indexOf("Text("))
    val failure = assertFailsWith<IllegalStateException> { action.actionPerformed(event(project, file, editor)) }
    assertEquals("No Compose preview is selected: put the caret in a @Preview function.", failure.message)

    // Not allowed to attach previews: the action returns before it asks for a request (no balloon shows).
    settings.isPreviewAttachmentEnabled = false
    editor.caretModel.moveToOffset(source.indexOf("Badge()"))
    // Must return without throwing even though the caret is now in a preview.
    action.actionPerformed(event(project, file, editor))
    // The context still resolves at Badge(), so the early return comes from the disabled
    // attachment setting, not from a missing preview.
    assertTrue(action.getComposePreviewActionContext(event(project, file, editor)).isSuccess)
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `the context files are the preview's file and the files beside it that declare what it calls`() {
    val (project, file, editor) = openProject()
    // Badge() is inside GreetingPreview; Badge is declared in Badge.kt.
    editor.caretModel.moveToOffset(source.indexOf("Badge()"))
    val context = TransformPreviewAction().getComposePreviewActionContext(event(project, file, editor)).getOrThrow()
    val files = collectContextFiles(context.previewFunction)
    assertEquals(file, files.primaryFile.virtualFile)
    assertEquals(source, files.primaryFile.text)
    // Greeting is declared in the primary file itself, and unrelated() is never called by the
    // preview. Badge.kt is therefore the only supporting file.
    assertEquals(listOf("Badge.kt"), files.supportingFiles.map { it.virtualFile.name })
    ProjectManager.getInstance().closeProject(project)
  }

  /** A project with the preview's file, a file declaring what the preview calls and an unrelated one. */
  private fun openProject(): Triple<Project, VirtualFile, Editor> {
    // toRealPath resolves symbolic links in the temp path, so paths built from folder match the
    // ones LocalFileSystem and the project report.
    val folder: Path = Files.createTempDirectory("project").toRealPath()
    Files.writeString(folder.resolve("Greeting.kt"), source)
    Files.writeString(folder.resolve("Badge.kt"), "package demo\n\n@Composable\nfun Badge() {\n  Text(text = \"New\")\n}\n")
    Files.writeString(folder.resolve("Unrelated.kt"), "package demo\n\nfun unrelated() = 42\n")
    // loadAndOpenProject returns null when the project fails to open; !! turns that into a test
    // failure.
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    // refreshAndFindFileByNioFile refreshes the virtual file system, which would otherwise not yet
    // know about the files just written.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("Greeting.kt"))!!
    // Opening with focus makes this file's editor the selectedTextEditor returned next.
    FileEditorManager.getInstance(project).openFile(file, true)
    return Triple(project, file, FileEditorManager.getInstance(project).selectedTextEditor!!)
  }

  /**
   * The data context answers only these four keys and null for every other key, so the action sees
   * just what an editor popup in this file would supply.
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

  /**
   * Returns an empty list when the timeline is not Content or its history has no messages, so
   * callers can poll it safely before the chat is ready.
   */
  private fun ComposeAgentTimelineController.messages(): List<ComposeMessage> =
    ((timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)?.messages.orEmpty()

  /**
   * Polls every 20 ms. The condition is checked before the deadline, so one that turns true at the
   * last moment still passes; after 30 000 ms, check throws IllegalStateException("timed out").
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
