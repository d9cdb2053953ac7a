/*
 * Runs replace_text through LlmAgent with the real AndroidStudioGeminiFlags and registered tools,
 * against a local ModelServer that issues the call written in the prompt. openProject prepares a
 * project holding notes.txt with no stored permission rules, so every replace asks first. replace
 * collects the agent's output while a launched coroutine waits on each approval handler's state
 * for the permission question, hands that state to a callback, then approves or rejects; the
 * tool's single response is returned. The tests check that a rejection leaves the file alone and
 * that the text shown for approval is the text written to disk.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.permissions.PermissionSettings
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** replace_text as the registered flags and tool providers offer it from the start, run by LlmAgent against the model stand-in. */
class ReplaceTextJobTest {
  /**
   * A new server per test instance, closed after each test.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)

  @AfterEach
  fun stop() = server.close()

  @Test
  fun `replace_text asks for permission and changes the file only when allowed`(): Unit = runBlocking {
    val (project, file) = openProject("alpha line\n")
    // The limit turns a question that never comes, which would leave the answering coroutine and
    // the flow waiting, into a failure rather than a hang.
    withTimeout(60_000) {
      // A rejection returns this error text, and the file keeps its original line.
      assertEquals("Error: User rejected the proposed change.", replace(project, file, allow = false))
      assertEquals("alpha line\n", file.readText())
      // Allowed, the single line's "alpha" becomes "gamma".
      replace(project, file, allow = true)
      assertEquals("gamma line\n", file.readText())
    }
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `the change shown for approval is the change written`(): Unit = runBlocking {
    // Two lines with three spellings of alpha, so the check does not depend on which of them the
    // tool replaces.
    val (project, file) = openProject("alpha line\nAlpha and alpha\n")
    var shown: String? = null
    // The callback casts the asking state to DiffComputed, failing if it is any other state, and
    // keeps the new text that state proposes.
    withTimeout(60_000) { replace(project, file, allow = true) { shown = (it as SingleFileEditHandlerState.DiffComputed).newText } }
    // The proposed text and the written file must match exactly.
    assertEquals(shown, file.readText())
    ProjectManager.getInstance().closeProject(project)
  }

  /** A project holding notes.txt with [text], the permission rules cleared and the model stand-in saved as a local provider. */
  private fun openProject(text: String): Pair<Project, Path> {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    // The real path is used so that the file path in the prompt is the one the project sees.
    val dir = Files.createTempDirectory("project").toRealPath()
    val file = dir.resolve("notes.txt").apply { writeText(text) }
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    // With no stored rules, replace_text asks for permission every time.
    PermissionSettings.getPermissionSettings().idToState.clear()
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    return project to file
  }

  // Sends the call and answers its permission question, after [asked] saw the state that asked; returns what the tool gave back.
  private suspend fun replace(project: Project, file: Path, allow: Boolean, asked: (ToolStateWithApproval) -> Unit = {}): String = coroutineScope {
    val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
    val prompt = buildPrompt(project) {
      userMessage { text("""replace_text {"absolutePath": "$file", "oldText": "alpha", "newText": "gamma"}""", emptyList()) }
    }
    val answers = mutableListOf<Job>()
    // Answers are launched in this coroutineScope, so they run while toList collects the agent's
    // output.
    val contents = LlmAgent(tools = ToolsProvider.getTools(project)).run(InvocationContext.create(project, "s"), model, prompt, RunConfig()).onEach { content ->
      val handler = (content as? Content.FunctionCall)?.toolHandler as? ToolHandlerWithApproval ?: return@onEach
      // The answer waits only for a question that carries missingPermissions, and passes that
      // state to asked before answering.
      answers += launch {
        // The permission model's question: what the permission rules would have to allow.
        asked(handler.state.first { (it.approvalStatus as? ApprovalStatus.AskForPermission)?.missingPermissions != null })
        handler.approvalProvider!!.setApprovalStatus(if (allow) ApprovalStatus.ManuallyApproved else ApprovalStatus.Rejected)
      }
    }.toList()
    // Answers still waiting are cancelled; otherwise coroutineScope would not return.
    answers.forEach { it.cancel() }
    // The one tool response; single fails if the run made no call or more than one.
    contents.filterIsInstance<Content.FunctionCallResponse>().single().response
  }
}
