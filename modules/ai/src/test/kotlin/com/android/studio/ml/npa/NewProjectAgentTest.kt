/*
 * Drives the new-project agent through BotToolWindowService against a local ModelServer. That
 * server answers a request by calling the tool it names with the JSON after it. The first test
 * sets up isolated IDE paths, registers and selects the server's model, opens an empty folder and
 * allows context sharing. It then waits for a live chat session and runs two requests whose tool
 * calls must write plan.md and a source file. Edits that wait for approval are approved during the
 * wait. stop restores the sharing mode, closes the project and stops the server. The second test
 * checks the parameters planner.update_task shows the model.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineHistoryState
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.npa.tools.MemoryTools
import com.android.studio.ml.npa.tools.PlanTools
import com.android.studio.ml.npa.tools.TaskStatus
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.toPromptFunction
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * The new-project agent as its action hands it on (to the chat's Agent mode through [BotToolWindowService]),
 * answered by the model stand-in, which calls the tool that the request names with its JSON arguments.
 */
class NewProjectAgentTest {
  /**
   * port 0 lets the OS pick a free port; stop() closes the server after each test.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * Set only once a project is opened, so stop() closes nothing when the test failed earlier.
   */
  private var project: Project? = null
  /**
   * Looked up on each access rather than kept.
   */
  private val settings get() = StudioBotAppSettings.getInstance()
  /**
   * The mode in force before the test; null means it was never changed and stop() leaves it alone.
   */
  private var sharing: ContextSharingMode? = null

  @AfterEach
  fun stop() {
    sharing?.let { settings.contextSharingMode = it }
    project?.let { ProjectManager.getInstance().closeProject(it) }
    server.close()
  }

  /**
   * Polls every 20 ms for at most 30 s. On timeout the message shows state(), which is null unless
   * given.
   */
  private fun waitFor(state: () -> Any? = { null }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out: ${state()}" }
      Thread.sleep(20)
    }
  }

  /**
   * Empty unless the timeline is Content with a WithMessages history.
   */
  private fun ComposeAgentTimelineController.messages(): List<ComposeMessage> =
    ((timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)?.messages.orEmpty()

  @Test
  fun `the new-project agent writes its plan file and the app's files into an empty folder`() {
    // Fresh config and system paths keep providers, sessions and settings from other runs out of
    // this test.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    // One LOCAL provider whose data is the server's port, so the chat model comes from this
    // server.
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    waitFor { ActiveModelProvider.getInstance().currentOrNull() != null }
    val picker = ChatModelPicker.getInstance()
    // single throws unless exactly one offered model id ends with ModelServer.MODEL_ID.
    runBlocking { picker.setChatModel(picker.availableModelIds().single { it.id.endsWith(ModelServer.MODEL_ID) }) }
    // An empty folder, opened as the IDE opens a folder given to it.
    val root: Path = Files.createTempDirectory("NewApp").toRealPath()
    val project = ProjectUtil.openOrImport(root)!!.also { project = it }
    // Agent mode reads the project's files, which the user allows in the settings.
    sharing = settings.contextSharingMode
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    val controller = ComposeAgentTimelineController.getInstance(project)
    // Waits until the timeline shows content and the current session is among the signed-in user's
    // sessions for the controller's response mode. Only then is the chat ready to take a run.
    waitFor({ controller.timelineState.value }) {
      val user = Authenticator.current().authenticationState.value.toSessionUser()
      controller.timelineState.value is TimelineState.Content &&
        SessionManager.getInstance(project).availableSessions(user, controller.responseMode).any { it.id == controller.currentSessionInfo.value?.id }
    }

    /** Runs the agent on [request] as the action does; an edit that waits for the user is accepted. */
    fun create(request: String): ComposeMessage {
      // Counted first so the wait looks for exactly two new messages: the request and the bot's
      // response.
      val before = controller.messages().size
      // runAgent is started on the event thread, and invokeAndWait returns once the call has
      // returned.
      ApplicationManager.getApplication().invokeAndWait { BotToolWindowService.getInstance(project).runAgent(NewProjectAgent(request), request) }
      waitFor({ controller.messages().map { it.chunks } }) {
        // Each poll approves every tool call whose approval has no decision yet, so a write
        // waiting for the user does not stall the run.
        controller.messages().flatMap { it.chunks }.filterIsInstance<ComposeChunk.ToolCall<*>>()
          .mapNotNull { (it.toolHandler as? ToolHandlerWithApproval)?.approvalProvider }
          .filter { it.approvalStatus !is ApprovalStatus.Decision }
          .forEach { it.setApprovalStatus(ApprovalStatus.ManuallyApproved) }
        val messages = controller.messages()
        // The cast throws if the last message is not a BotResponse. Done means two new messages
        // and a response no longer in progress.
        messages.size == before + 2 && (messages.last() as ComposeMessage.BotResponse).inProgress.value.not()
      }
      return controller.messages().last()
    }

    // The step list holds JSON strings, one per step, as save_plan_steps reads them.
    create("""Plan the notes app: planner.save_plan_steps {"steps": ["{\"id\":\"1\",\"description\":\"Show the list of notes\"}"]}""")
    val plan = root.resolve(".agent/plan.md").readText()
    // Saving a plan marks its first step IN_PROGRESS in .agent/plan.md.
    assertTrue("### 1: Show the list of notes\n- **Status:** IN_PROGRESS\n" in plan, plan)

    val activity = root.resolve("app/src/main/java/com/example/notes/MainActivity.kt")
    // absolutePath points under the project root, so the file lands in the app's source tree.
    create("""Write the activity: write_file {"absolutePath": "$activity", "text": "class MainActivity\n"}""")
    assertEquals("class MainActivity\n", activity.readText())
  }

  @Test
  fun `the planner's tools reach the model with the arguments they read and without the tool context`() {
    // toPromptFunction gives the function declaration the model receives for this tool.
    val updateTask = PlanTools(MemoryTools("global_memory")).tools.single { it.name == "planner.update_task" }.toPromptFunction()

    // Exactly these three, in this order. The update test in PlanToolsTest passes the same keys,
    // and no tool-context parameter appears.
    assertEquals(listOf("task_id", "status", "detailed_updates"), updateTask.parameters.map { it.name })
    // status is an enum over every TaskStatus name; the other two are plain strings.
    val statuses = Prompt.FunctionParameterType.Enum(Prompt.FunctionParameterType.String, TaskStatus.entries.map { it.name })
    assertEquals(listOf(Prompt.FunctionParameterType.String, statuses, Prompt.FunctionParameterType.String), updateTask.parameters.map { it.type })
  }
}
