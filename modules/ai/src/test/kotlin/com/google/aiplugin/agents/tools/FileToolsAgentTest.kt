/*
 * Each test opens a new temporary project holding src/Hello.kt, points the local model provider at
 * a ModelServer, and replaces StudioBotFlags with an object whose permission-model switch reads
 * the mutable permissionModel field. The run helper sends one user message through LlmAgent with
 * the read, list, replace and delete tools and collects every content item; for each tool call
 * that asks for permission it lets the test pick an option by label and applies that option's
 * decision as approval or rejection. Tests then check the single tool response, the file on disk,
 * the options offered and the handler's computed diff.
 */
package com.google.aiplugin.agents.tools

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
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionSettings
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.search.ListFilesTool
import com.google.aiplugin.agents.tools.write.DeleteFileTool
import com.google.aiplugin.agents.tools.write.ReplaceTextTool
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import kotlin.io.path.readText
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The agent's file tools, driven through LlmAgent with the model stand-in, which calls the tool the message names. */
class FileToolsAgentTest {
  /**
   * One server per test instance, since JUnit creates a new instance for each test; stop closes it
   * after each one.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)
  private lateinit var projectDir: Path
  private lateinit var project: Project
  /**
   * The flags object reads this field each time it is asked, so a test can switch the permission
   * model on before a run.
   */
  private var permissionModel = false
  /**
   * Every approval-needing handler seen in any run of the current test, in order; the replace test
   * reads the last one's state for its diff.
   */
  private val handlers = mutableListOf<ToolHandlerWithApproval>()

  @BeforeEach
  fun open() {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    // toRealPath resolves symbolic links, so the paths written into messages match the project's
    // base path.
    projectDir = Files.createTempDirectory("project").toRealPath()
    projectDir.resolve("src").createDirectories().resolve("Hello.kt").writeText("fun hello() = 42\n")
    project = ProjectManager.getInstance().loadAndOpenProject(projectDir.toString())!!
    PermissionSettings.getPermissionSettings().idToState.clear()
    val flags = object : StudioBotFlags {
      override fun isPermissionModelEnabled() = permissionModel
    }
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, flags)
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
  }

  @AfterEach
  fun stop() = server.close()

  /**
   * Runs the agent on [message]; when a tool call asks for permission, [choose] names the option the user picks
   * (applied as the chat's permission panel applies it).
   */
  private fun run(message: String, choose: (List<String>) -> String = { error("unexpected question: $it") }): List<Content> = runBlocking {
    // The model id is the saved provider's name and the server's model id joined by a slash.
    val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
    val prompt = buildPrompt(project) { userMessage { text(message, emptyList()) } }
    // Watchers are kept so they can be cancelled when the flow ends: a call that never asks leaves
    // its watcher waiting on first, and coroutineScope would otherwise never return.
    val watchers = mutableListOf<Job>()
    // The value of this block, the list from toList below, is what run returns.
    coroutineScope {
      // Only these four tools are offered to the agent in each run.
      val agent = LlmAgent(tools = setOf(ReadFileTool(), ListFilesTool(), ReplaceTextTool(), DeleteFileTool()))
      agent.run(InvocationContext.create(project, "session-1"), model, prompt, RunConfig()).onEach { content ->
        val handler = (content as? Content.FunctionCall)?.toolHandler as? ToolHandlerWithApproval ?: return@onEach
        // Recorded before waiting, so even a handler that is never asked about appears in
        // handlers.
        handlers += handler
        watchers += launch {
          // Waits for the handler's state to reach AskForPermission and keeps that status to read
          // the question from.
          val ask = handler.state.first { it.approvalStatus is ApprovalStatus.AskForPermission }.approvalStatus as ApprovalStatus.AskForPermission
          // Each question must hold exactly one missing permission; single fails the test
          // otherwise.
          val options = ask.missingPermissions!!.single().options
          // choose gets only the labels, in the order offered, and returns the one to pick; single
          // below fails if that label matches no option or several.
          val label = choose(options.map { it.label })
          val option = options.single { it.label == label }
          // option.decision(option) yields what picking the option means: Approved approves the
          // call, Denied rejects it, and any other decision leaves the status as it is.
          when (option.decision(option)) {
            is PermissionDecision.Approved -> handler.approvalProvider!!.setApprovalStatus(ApprovalStatus.ManuallyApproved)
            is PermissionDecision.Denied -> handler.approvalProvider!!.setApprovalStatus(ApprovalStatus.Rejected)
            else -> {}
          }
        }
      }.toList().also { watchers.forEach { it.cancel() } }
    }
  }

  /**
   * The run's one tool response; fails if the run produced none or several.
   */
  private fun List<Content>.toolResponse() = filterIsInstance<Content.FunctionCallResponse>().single().response

  /**
   * The model's text answer, joined from all its text chunks in the order they came.
   */
  private fun List<Content>.answer() = filterIsInstance<Content.TextContent>().joinToString("") { it.response }

  @Test
  fun `the agent reads a file of the project and its answer carries the content`() {
    val contents = run("""Read it: read_file {"absolutePath": "$projectDir/src/Hello.kt"}""")

    // The response is the file's content exactly, trailing newline included.
    assertEquals("fun hello() = 42\n", contents.toolResponse())
    assertTrue("fun hello() = 42" in contents.answer(), contents.answer())
  }

  @Test
  fun `the agent lists a folder of the project`() {
    val contents = run("""List: list_files {"absolutePath": "$projectDir/src"}""")

    // The listing is a JSON array of objects holding a name, and src holds only Hello.kt.
    assertEquals("""[{"name":"Hello.kt"}]""", contents.toolResponse())
  }

  @Test
  fun `a file outside the project is refused without the permission model, and asked for with it`() {
    // The file sits in its own temporary folder, so its path is outside the project.
    val outside = Files.createTempDirectory("outside").toRealPath().resolve("secret.txt").apply { writeText("outside") }
    val read = """Read it: read_file {"absolutePath": "$outside"}"""

    // With the permission model off the read is refused outright; a question would have failed the
    // test through the default choose.
    assertEquals("Error: file not in project", run(read).toolResponse())

    permissionModel = true
    val asked = mutableListOf<List<String>>()
    // With the model on, the read asks once; the offered labels are recorded and "Never allow"
    // refuses the call.
    assertEquals("Error: User rejected the proposed file read.", run(read) { asked += it; "Never allow" }.toolResponse())
    // Reading outside the project offers folder-wide grants, which the write question below does
    // not offer.
    assertEquals(listOf("Only this time", "Don't allow", "Allow reading files in the parent folder", "Pick folders", "Allow reading all files", "Never allow"), asked.single())
    // "Never allow" is kept: the next read is refused without asking.
    assertEquals("Error: User rejected the proposed file read.", run(read).toolResponse())
    permissionModel = false
  }

  @Test
  fun `replacing a text asks for permission, and writes the file with its diff only when allowed`() {
    permissionModel = true
    val file = projectDir.resolve("src/Hello.kt")
    // The replacement turns "fun hello() = 42" into "fun hello() = 43".
    val replace = """Edit: replace_text {"absolutePath": "$file", "oldText": "= 42", "newText": "= 43"}"""
    val asked = mutableListOf<List<String>>()

    // "Don't allow" rejects this one call and the file keeps its text.
    assertEquals("Error: User rejected the proposed change.", run(replace) { asked += it; "Don't allow" }.toolResponse())
    assertEquals("fun hello() = 42\n", file.readText())

    // "Only this time" approves this call, and both the response and the file show the write.
    assertEquals("file was written", run(replace) { asked += it; "Only this time" }.toolResponse())
    assertEquals("fun hello() = 43\n", file.readText())
    // distinct().single() shows that both questions offered the same four options in the same
    // order.
    assertEquals(listOf("Always allow", "Only this time", "Don't allow", "Never allow"), asked.distinct().single())
    // The last handler is the approved replace; its state has reached DiffComputed, whose diff
    // text marks the removed line with - and the added line with +.
    val diff = (handlers.last().state.value as SingleFileEditHandlerState.DiffComputed).diff.diff
    assertTrue("-fun hello() = 42" in diff && "+fun hello() = 43" in diff, diff)
    permissionModel = false
  }

  @Test
  fun `deleting a file asks for permission and deletes it once allowed`() {
    permissionModel = true
    val file = projectDir.resolve("src/Hello.kt")

    // choose ignores the labels and always picks "Only this time", which approves this single
    // call.
    assertEquals("file was deleted", run("""Delete: delete_file {"absolutePath": "$file"}""") { "Only this time" }.toolResponse())
    assertTrue(Files.notExists(file))
    permissionModel = false
  }
}
