/*
 * Checks the tools that ToolsProvider gives an LlmAgent for a project: which ones the flags switch
 * on, and how write_file, run_shell_command and find_declaration behave when the local ModelServer
 * calls them. Each test gets a fresh project holding src/Hello.kt, cleared permission rules, a
 * replaced StudioBotFlags service and a saved local provider on the server's port. The run helper
 * collects the agent's output while it answers each permission question with allow or reject, and
 * the assertions then look at the single tool response.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import com.google.aiplugin.agents.tools.execute.defaultTimeoutMillis
import com.android.studio.ml.bot.agents.tools.execute.generateCopyText
import com.android.studio.ml.bot.agents.tools.execute.getOrCreateTerminalState
import com.google.aiplugin.agents.permissions.PermissionSettings
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.gson.JsonParser
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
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

/** The built-in tools as the registered BuiltinToolsProvider offers them, run by LlmAgent against the model stand-in. */
class BuiltinToolsProviderTest {
  /**
   * A new server per test instance (JUnit 5 creates one instance per test by default), closed
   * after each test in stop.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)
  private lateinit var projectDir: Path
  private lateinit var project: Project
  /**
   * The flags object built in open reads this on every call, so setting it mid-test changes what
   * the next getTools returns.
   */
  private var flagsOn = true

  @BeforeEach
  fun open() {
    // Fresh config and system folders keep permission and provider state from earlier tests out of
    // this one.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    // The real path is used so that the directory the shell tool reports and the paths in messages
    // compare equal as strings.
    projectDir = Files.createTempDirectory("project").toRealPath()
    projectDir.resolve("src").createDirectories().resolve("Hello.kt").writeText("class Hello {\n  fun hello() = 42\n}\n")
    project = ProjectManager.getInstance().loadAndOpenProject(projectDir.toString())!!
    // With no stored rules, every call that needs approval asks first.
    PermissionSettings.getPermissionSettings().idToState.clear()
    val flags = object : StudioBotFlags {
      override fun isPermissionModelEnabled() = flagsOn
      override fun isRunShellCommandEnabled() = flagsOn
      override fun isReplaceTextToolEnabled() = flagsOn
      override fun isFindDeclarationToolEnabled() = flagsOn
    }
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, flags)
    // Registers a local provider whose data is the server's port; run looks the model up under
    // this provider's name.
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
  }

  @AfterEach
  fun stop() = server.close()

  /** Runs the agent on [message] with the registered tools; a permission question is answered with [allow]. */
  private fun run(message: String, allow: Boolean): List<Content> = runBlocking {
    // The model is looked up as provider name, a slash, then the model id, matching the provider
    // saved in open.
    val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
    val prompt = buildPrompt(project) { userMessage { text(message, emptyList()) } }
    // One watcher per call that needs approval; all of them are cancelled once the flow ends.
    val watchers = mutableListOf<Job>()
    coroutineScope {
      // Watchers are launched in this coroutineScope, so they run while the flow is still being
      // collected.
      LlmAgent(tools = ToolsProvider.getTools(project)).run(InvocationContext.create(project, "s"), model, prompt, RunConfig()).onEach { content ->
        val handler = (content as? Content.FunctionCall)?.toolHandler as? ToolHandlerWithApproval ?: return@onEach
        // Cancelling every watcher after toList matters: a watcher for a call that never asked
        // would wait forever and keep coroutineScope from returning.
        watchers += launch {
          // Waits until the handler's state reaches AskForPermission.
          val ask = handler.state.first { it.approvalStatus is ApprovalStatus.AskForPermission }.approvalStatus as ApprovalStatus.AskForPermission
          // Expects exactly one missing permission; single throws otherwise.
          val options = ask.missingPermissions!!.single().options
          // Finds an option whose decision matches allow, as the permission panel offers it; first
          // throws if there is none. The answer itself is given on the next line.
          val approves = options.first { (it.decision(it) is PermissionDecision.Approved) == allow }
          handler.approvalProvider!!.setApprovalStatus(if (allow) ApprovalStatus.ManuallyApproved else ApprovalStatus.Rejected)
          approves.label
        }
      }.toList().also { watchers.forEach { it.cancel() } }
    }
  }

  /**
   * The one FunctionCallResponse among the contents; single fails if the run made no call or more
   * than one.
   */
  private fun List<Content>.toolResponse() = filterIsInstance<Content.FunctionCallResponse>().single().response

  @Test
  fun `the provider offers the built-in tools by the flags`() {
    val names = ToolsProvider.getTools(project).map { it.name }
    // containsAll allows extra tools beyond these seven.
    assertTrue(names.containsAll(listOf("read_file", "write_file", "list_files", "find_declaration", "find_usages", "replace_text", "run_shell_command")), "$names")
    // With all four flags off, the shell and replace tools disappear and resolve_symbol is
    // offered.
    flagsOn = false
    val plain = ToolsProvider.getTools(project).map { it.name }
    assertTrue("resolve_symbol" in plain && "run_shell_command" !in plain && "replace_text" !in plain, "$plain")
  }

  @Test
  fun `write_file creates a file only when allowed`() {
    val file = projectDir.resolve("src/New.kt")
    // The message names the tool and carries its JSON arguments, which the model server turns into
    // the call.
    val write = """Write: write_file {"absolutePath": "$file", "text": "val answer = 42\n"}"""

    // A rejection gives this error text as the tool's response, and nothing is written.
    assertEquals("Error: User rejected the proposed change.", run(write, allow = false).toolResponse())
    assertFalse(file.exists())
    // The allowed run's response is not checked; the file's content is.
    run(write, allow = true)
    assertEquals("val answer = 42\n", file.readText())
  }

  @Test
  fun `run_shell_command runs in the project folder once allowed, its terminal view showing the output`() {
    // $((6*7)) is shell arithmetic. Kotlin's raw string leaves it as is, since "$(" starts no
    // template, so the shell prints 42 and then ls lists Hello.kt.
    val contents = run("""Run: run_shell_command {"command": "echo $((6*7)) && ls src"}""", allow = true)
    val result = JsonParser.parseString(contents.toolResponse()).asJsonObject
    assertEquals("42\nHello.kt\n", result["stdout"].asString)
    assertEquals("0", result["exitCode"].asString)
    assertEquals(projectDir.toString(), result["directory"].asString)
    // The chat's terminal view of the call (RunShellCommandToolCall) reads the command's output from its connector.
    val handler = contents.filterIsInstance<Content.FunctionCall>().single().toolHandler as RunShellStateProvider.Active
    // The terminal state connects to the handler's tty connector, whose output arrives
    // asynchronously, so allText is polled for up to 5 seconds.
    val terminal = handler.getOrCreateTerminalState().apply { connect(handler.ttyConnector.value!!) }
    val deadline = System.currentTimeMillis() + 5_000
    while (terminal.allText != "42\nHello.kt\n" && System.currentTimeMillis() < deadline) Thread.sleep(20)
    // generateCopyText gives a "# In <dir>:" line, the command, a blank line, then the output
    // without its last newline.
    assertEquals("# In $projectDir:\necho $((6*7)) && ls src\n\n42\nHello.kt", generateCopyText(handler.command, result["directory"].asString, terminal))

    // A rejected command is never run, so the file it would create does not appear.
    assertTrue("rejected" in run("""Run: run_shell_command {"command": "touch made"}""", allow = false).toolResponse())
    assertFalse(projectDir.resolve("made").exists())

    // A command still running at the timeout is stopped, with the output it gave so far.
    defaultTimeoutMillis = 1_000
    // With the timeout lowered to 1 s, "sleep 20" outlasts it. The also block puts the timeout
    // back to 10 minutes (600,000 ms) right after the run, before any assert can fail.
    val slow = JsonParser.parseString(run("""Run: run_shell_command {"command": "echo up && sleep 20"}""", allow = true).toolResponse())
      .asJsonObject.also { defaultTimeoutMillis = 10 * 60 * 1000L }
    // The "up" echoed before the sleep stays in stdout, next to the timeout error.
    assertEquals("timed out" to "up\n", slow["error"].asString to slow["stdout"].asString)
  }

  /**
   * find_declaration returns JSON objects holding a line number and the trimmed text of that line.
   */
  @Test
  fun `find_declaration finds the declaring line`() {
    // The name is the qualified symbol's last part, matched regardless of case: the class and the function.
    val found = JsonParser.parseString(run("""Find: find_declaration {"symbol": "Hello#hello"}""", allow = true).toolResponse()).asJsonArray
    assertEquals(listOf("1: class Hello {", "2: fun hello() = 42"), found.map { it.asJsonObject.let { d -> "${d["line"].asInt}: ${d["text"].asString}" } })
    // No match gives a plain string, not an empty JSON array.
    assertEquals("No matches found", run("""Find: find_declaration {"symbol": "Missing"}""", allow = true).toolResponse())
  }
}
