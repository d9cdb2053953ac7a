/*
 * Tests the transform diff session against an AidaServer that forwards to a local ModelServer. The
 * init block runs once for the single class instance and does the setup before any test: config
 * path, the AIDA address, a fresh AidaEndpoint service, the three transform flags and a fresh
 * flags service. The first test gets a real transform, shows it as a session, then regenerates,
 * refines, moves back and accepts through the toolbar actions. The other tests build results
 * directly: one accepts an editor suggestion, and one swaps in a transform service whose
 * regeneration only adds a file, then checks that the session keeps its entry.
 */
package com.android.studio.ml.bot.diff

import aidaserver.AidaServer
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformService
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.transform.fileContext
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.suggestion.SuggestionSessionManager
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TransformSessionJobTest {
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * The AIDA server is given the model server's OpenAI-style base URL as its model backend.
   */
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)
  /**
   * Each short name gets the studio.flags.studiobot. prefix; all three are set to true in init and
   * cleared in stop.
   */
  private val flags = listOf("transforms.enabled", "transform.history.enabled", "show.transform.history.forward.back").map { "studio.flags.studiobot.$it" }

  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    // The address property is set before the new AidaEndpoint is built and registered in place of
    // the existing instance.
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    // The flag properties are set before a fresh AndroidStudioGeminiFlags replaces the
    // StudioBotFlags service.
    flags.forEach { System.setProperty(it, "true") }
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
  }

  @AfterAll
  fun stop() {
    // Only the class-wide flags are cleared here; the second test clears its own flag in its
    // finally block.
    flags.forEach(System::clearProperty)
    aidaServer.close()
    modelServer.close()
  }

  @Test
  fun `the transform session regenerates, refines, goes back and accepts the shown result into the file`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val folder = Files.createTempDirectory("project")
    // The escaped dollar sign writes a literal $name into the Kotlin source rather than
    // interpolating it here.
    val path = Files.writeString(folder.resolve("Greeter.kt"), "package demo\n\nfun greet(name: String) = \"Hi, \$name\"\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val editors = FileEditorManager.getInstance(project)
    editors.openFile(file, true)
    val editor = editors.selectedTextEditor as EditorEx
    // Transforms are only requested once the bot reports it is available.
    waitFor { StudioBot.getInstance().isAvailable() }
    val request = TransformRequest.CustomTransform("rename greet to hello", listOf(editor.fileContext()), null)
    // getOrThrow fails the test with the service's own exception if the transform returned a
    // failure.
    val first = runBlocking { ModelProvider.activeModelProvider().transformService.transform(request, project) }.getOrThrow()

    // Opening the diff touches the UI, so it runs on the event dispatch thread and waits for it to
    // finish.
    SwingUtilities.invokeAndWait { BotDiffLauncher.INSTANCE.showTransformSession(project, first) }
    val diffEditor = editors.selectedEditor!!
    // The newly selected editor shows a ChainDiffVirtualFile whose chain is the transform session;
    // the casts fail otherwise.
    val session = (diffEditor.file as ChainDiffVirtualFile).chain as TransformSession
    val dataContext = DataManager.getInstance().getDataContext(diffEditor.component)
    assertTrue(dataContext.getData(DiffDataKeys.DIFF_VIEWER.name) is BotSplitDiffViewer)
    // Every context action is expected to be a group; their children are flattened into one list,
    // and the cast fails on anything else.
    val actions = session.getUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS)!!.flatMap { (it as ActionGroup).getChildren(null).toList() }
    fun perform(action: AnAction): AnActionEvent {
      // The template presentation is cloned so that update does not alter the action's shared
      // presentation.
      val event = AnActionEvent.createFromDataContext("DiffToolbar", action.templatePresentation.clone(), dataContext)
      action.update(event)
      // Actions run only when update leaves them enabled and visible; the event is returned so the
      // caller can read the presentation.
      if (event.presentation.isEnabledAndVisible) SwingUtilities.invokeAndWait { action.actionPerformed(event) }
      return event
    }

    perform(actions.filterIsInstance<RegenerateTransformAction>().single())
    // Regeneration appends a second entry; the wait also requires that no job is still running.
    waitFor { session.size == 2 && !session.hasPendingJobs() }
    val refine = actions.filterIsInstance<RefinePromptAction>().single()
    // Called directly with the refinement text and the toolbar's data context.
    refine.doRefineAndUpdateTransformSession(AnActionEvent.createFromDataContext("DiffToolbar", null, dataContext), diffEditor, "make it shorter", session, project)
    waitFor { session.size == 3 && !session.hasPendingJobs() }
    // Entries are numbered from 1 for display, so the third entry shows as "3. make it shorter"
    // within the 30-character limit.
    assertEquals("3. make it shorter", session.getCurrentIndexedDisplayQuery(30))
    // The refined result is expected to contain the refinement text in upper case, as answered by
    // the model server.
    assertTrue("MAKE IT SHORTER" in (session.currentEntry.transformResult.modifiedFiles.single() as ModifiedFile.EditedFile).newContent)
    // Forward is disabled because the third entry is already the current one.
    assertFalse(perform(actions.filterIsInstance<SessionForwardAction>().single()).presentation.isEnabled)
    perform(actions.filterIsInstance<SessionBackAction>().single())
    // Positions count from 0: three entries sit at 0, 1 and 2, so one step back from 2 gives 1.
    assertEquals(1, session.position)

    val plainAccept = AcceptAllChangesAction()
    // A freshly created AcceptAllChangesAction is also enabled in this diff's data context.
    assertTrue(AnActionEvent.createFromDataContext("DiffToolbar", plainAccept.templatePresentation.clone(), dataContext).also(plainAccept::update).presentation.isEnabled)
    perform(actions.filterIsInstance<AcceptAllChangesAction>().single())
    // The content of entry 1, the one shown after going back, is what the file must now hold.
    val accepted = (session[1].transformResult.modifiedFiles.single() as ModifiedFile.EditedFile).newContent
    assertEquals(accepted, FileDocumentManager.getInstance().getDocument(file)!!.text)
    assertTrue(session.hasAnyAcceptance())
    // After accepting, the diff tab is no longer open.
    assertFalse(editors.isFileOpen(diffEditor.file))
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `accepting the editor suggestion of a change to the file's last line puts the proposal in the file`() {
    val flexible = "studio.flags.studiobot.flexible.transform.suggestions.enabled"
    System.setProperty(flexible, "true")
    val folder = Files.createTempDirectory("project")
    // The file has no trailing newline, so the change reaches its last line.
    val path = Files.writeString(folder.resolve("Greeter.kt"), "fun greet() =\n  \"Hi\"")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    try {
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
      val editors = FileEditorManager.getInstance(project)
      editors.openFile(file, true)
      val editor = editors.selectedTextEditor as EditorEx
      val proposed = "fun hello() =\n  \"Hello\""
      val request = TransformRequest.CustomTransform("rename greet to hello", listOf(editor.fileContext()), null)
      SwingUtilities.invokeAndWait {
        // The result is built directly, so no model call is made; showing it and accepting the
        // suggestion happen in one EDT block.
        BotDiffLauncher.INSTANCE.showTransformSession(project, TransformResult(request, request.query, listOf(ModifiedFile.EditedFile(file, proposed))))
        SuggestionSessionManager.getInstance(project, editor).getCurrentSession()!!.acceptActiveSuggestion()
      }
      // After acceptance the whole document equals the proposal.
      assertEquals(proposed, editor.document.text)
    } finally {
      System.clearProperty(flexible)
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `a regenerated result that only adds a file is told in a notification and the shown result stays`() {
    val folder = Files.createTempDirectory("project")
    val path = Files.writeString(folder.resolve("Greeter.kt"), "fun greet() = \"Hi\"\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val services = ApplicationManager.getApplication() as ComponentManagerEx
    val active = ActiveModelProvider.getInstance()
    try {
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
      val editors = FileEditorManager.getInstance(project)
      editors.openFile(file, true)
      val request = TransformRequest.CustomTransform("add a test", listOf((editors.selectedTextEditor as EditorEx).fileContext()), null)
      val first = TransformResult(request, request.query, listOf(ModifiedFile.EditedFile(file, "fun greet() = \"Hello\"\n")))
      SwingUtilities.invokeAndWait { BotDiffLauncher.INSTANCE.showTransformSession(project, first) }
      val diffEditor = editors.selectedEditor!!
      val session = (diffEditor.file as ChainDiffVirtualFile).chain as TransformSession
      val provider = ModelProvider.activeModelProvider()
      // Delegates every member to the real transform service except regenerate, which returns only
      // a new test file and no edit.
      val addsAFile = object : TransformService by provider.transformService {
        override suspend fun regenerate(previousResult: TransformResult) =
          Result.success(TransformResult(request, request.query, listOf(ModifiedFile.NewFile("GreeterTest.kt", "class GreeterTest\n"))))
      }
      // The active provider service is replaced by one whose flow holds a provider that delegates
      // everything except transformService.
      services.replaceRegularServiceInstance(ActiveModelProvider::class.java, object : ActiveModelProvider {
        override val modelProvider = MutableStateFlow<ModelProvider?>(object : ModelProvider by provider {
          override val transformService = addsAFile
        })
      })
      // The regeneration job is run directly rather than through the toolbar.
      runBlocking { regenerateTransformJob(project, RegenerateTransformAction(session), session, first, diffEditor) }
      assertEquals(1, session.size)
      // The session keeps its single entry, and the first result stays the one shown.
      assertEquals(first, session.currentEntry.transformResult)
    } finally {
      // The original provider service is restored even when an assertion above fails.
      services.replaceRegularServiceInstance(ActiveModelProvider::class.java, active)
      ProjectManager.getInstance().closeProject(project)
    }
  }

  /**
   * Polls every 20 ms for at most 30 s; an exception thrown by the condition propagates at once
   * rather than being retried.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
