/*
 * Runs the agent end to end in planning mode against a local model server that answers with the
 * tool call named in the user message, then opens the written plan in the prototype commenting
 * dialog. Planning mode is turned on by swapping the StudioBotFlags service for an object that
 * overrides only isPlanningModeEnabled, and the local provider is pointed at the server's port
 * through ModelDataStateManager. The run's flow is collected to its end while a coroutine per tool
 * call approves that call once it asks, so the write goes through with no user.
 */
package com.google.aiplugin.agents.planning

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.planning.editor.ArtifactComment
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactCommentingSessionEditor
import com.google.aiplugin.agents.planning.editor.prototype.CommentStatus
import com.google.aiplugin.agents.planning.editor.prototype.PlanningModeEditorPrototypeDialog
import com.google.aiplugin.agents.planning.prompts.PlanningModePromptProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.write.WriteFileTool
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.Test

class PlanningModeTest {
  @Test
  fun `in planning mode the agent's plan is written into the session's artifact folder and its preview takes comments`() = runBlocking {
    // use closes the server when the block ends, also when an assertion inside it fails.
    ModelServer(port = 0, chunkDelayMillis = 0).use { server ->
      System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      val flags = object : StudioBotFlags {
        override fun isPlanningModeEnabled() = true
      }
      val application = ApplicationManager.getApplication() as ComponentManagerEx
      // The original flags service is kept so it can be put back after the run, since the
      // application and its services outlive this test.
      val original = StudioBotFlags.getInstance()
      application.replaceRegularServiceInstance(StudioBotFlags::class.java, flags)
      // Saving one local provider whose data is the server's port is what lets
      // ChatModelProvider.model below find a model under that provider name.
      ModelDataStateManager.saveState(
        listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
      )
      val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("NotesApp").toString())!!
      // The model id is the saved provider's name and the server's model id joined by a slash.
      val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
      // The planning prompt makes the session's artifact folder; the model (the stand-in) writes the plan named there.
      val plan = ProjectUtil.getProjectDataPath(project, ".artifacts").resolve("session-1").resolve("implementation_plan.md")
      // The message carries the write_file call with the plan's absolute path and its one-line
      // content as JSON arguments.
      val prompt = buildPrompt(project) { userMessage { text("""write_file {"absolutePath": "$plan", "text": "1. Notes list"}""", emptyList()) } }
      val agent = LlmAgent(promptProvider = PlanningModePromptProvider, tools = setOf(WriteFileTool()))
      // onEach sees each piece of content in order; only a FunctionCall whose handler needs
      // approval goes on, all else leaves through return@onEach.
      agent.run(InvocationContext.create(project, "session-1"), model, prompt, RunConfig()).onEach { content ->
        val handler = (content as? Content.FunctionCall)?.toolHandler as? ToolHandlerWithApproval ?: return@onEach
        // Launched in the runBlocking scope, so collection goes on while this waits for the
        // handler to reach AskForPermission and then approves it as a user would.
        launch {
          handler.state.first { it.approvalStatus is ApprovalStatus.AskForPermission }
          handler.approvalProvider!!.setApprovalStatus(ApprovalStatus.ManuallyApproved)
        }
      }.collect()
      // The flags go back only after collect has returned, so the whole run saw planning mode
      // enabled.
      application.replaceRegularServiceInstance(StudioBotFlags::class.java, original)

      // The plan holds exactly the text argument and sits in the session-1 folder named by the
      // InvocationContext.
      assertEquals("1. Notes list", plan.readText())

      // The prototype preview: the plan opens in the commenting editor, and a comment on its text reaches the dialog.
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(plan)!!
      // Creating the dialog opens the plan in the project's editor, which the next assertion
      // checks.
      val dialog = PlanningModeEditorPrototypeDialog(project, file)
      assertEquals(file, FileEditorManager.getInstance(project).selectedEditor?.file)
      // Exactly one commenting-session extension must be registered; registerArtifactFile returns
      // the session for this file.
      val session = MarkdownArtifactCommentingSessionEditor.EP_NAME.extensionList.single().registerArtifactFile(project, file)
      // TextRange(3, 8) covers characters 3 to 7 of "1. Notes list", which is the word "Notes".
      val comment = ArtifactComment(ArtifactComment.Comment("Add a search step"), TextRange(3, 8))
      // The comment handler isn't ready at once, so this polls editingAllowed every 20 ms for up
      // to ten seconds and fails with a message if it never turns true.
      val end = System.currentTimeMillis() + 10_000
      while (!session.editingAllowed.value) check(System.currentTimeMillis() < end) { "no comment handler" }.also { Thread.sleep(20) }
      assertEquals(CommentStatus.SUCCESS, session.comment(comment))
      // The dialog shows a fixed lead-in followed by the comment's text; the chosen range itself
      // isn't shown.
      assertEquals("Received a comment on a chunk of text:\n\nAdd a search step", dialog.textArea.text)
    }
  }
}
