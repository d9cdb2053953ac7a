/*
 * Tests the assistant settings page end to end by driving its Swing buttons as a user would, then
 * checking the app-wide sharing mode, the project's opt-in and how the Agent timeline then
 * behaves. openProject must run first: it points config and system paths at temporary directories,
 * registers one local provider on the ModelServer's port, waits for it to become active, selects
 * the server's model and opens a temporary project. choose builds the page, resets it from stored
 * settings, clicks the labelled buttons and applies. ask submits one query to the Agent controller
 * and waits until the user message and a finished bot response have been appended. stop restores
 * the starting sharing mode and closes the project and server after each test.
 */
package com.android.studio.ml.bot.configuration

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineHistoryState
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.OAuthScope
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.Container
import java.nio.file.Files
import javax.swing.AbstractButton
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The AI Assistant settings page: its context sharing choices, as the Agent tab then sees them. */
class StudioBotConfigurableTest {
  /**
   * Port 0 lets the system choose a free port; the port actually bound is read back through
   * server.port.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)
  private var project: Project? = null
  private val settings = StudioBotAppSettings.getInstance()
  /**
   * Captured when the instance is built, before any test changes the app-wide setting, so stop can
   * put it back for the tests that follow.
   */
  private val initialMode = settings.contextSharingMode

  @AfterEach
  fun stop() {
    settings.contextSharingMode = initialMode
    // The project stays null when a test fails before opening one, so there is nothing to close.
    project?.let { ProjectManager.getInstance().closeProject(it) }
    server.close()
  }

  private fun openProject(): Project {
    // Fresh temporary config and system directories are set before the provider state below is
    // saved and before the project is loaded.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    // One local provider whose data is the server's port as text; it becomes the only saved
    // provider.
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    // Picking a model earlier could find no ids, because the active provider is only set once the
    // saved state has been taken up.
    waitFor { ActiveModelProvider.getInstance().currentOrNull() != null }
    val picker = ChatModelPicker.getInstance()
    // single fails the test unless exactly one available id ends with the server's model id;
    // setChatModel suspends, hence runBlocking.
    runBlocking { picker.setChatModel(picker.availableModelIds().single { it.id.endsWith(ModelServer.MODEL_ID) }) }
    // The project is stored before it is returned so stop closes it even if the test fails later.
    return ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!.also { project = it }
  }

  /**
   * Polls every 20 ms for at most 30 s; on timeout, check throws IllegalStateException with
   * state() in its message, and the default state shows null.
   */
  private fun waitFor(state: () -> Any? = { null }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out: ${state()}" }
      Thread.sleep(20)
    }
  }

  /** Opens the page, clicks the buttons labelled [labels] in turn and applies it, as OK in the settings dialog does. */
  private fun choose(project: Project, vararg labels: String) {
    val page = StudioBotConfigurable(project)
    val component = page.createComponent()
    // reset loads the stored settings into the new component, so isModified compares the clicks
    // against what is saved.
    page.reset()
    for (label in labels) {
      // Matched by label prefix among buttons nested at any depth; single fails if no button or
      // several buttons match.
      val button = component.buttons().single { it.text.startsWith(label) }
      // Asserted first, because doClick on a disabled button changes nothing and the test would
      // fail later with a less clear message.
      assertTrue(button.isEnabled, "$label is disabled")
      button.doClick()
    }
    // apply only runs when the clicks changed something, as the settings dialog's OK does.
    if (page.isModified) page.apply()
    page.disposeUIResources()
  }

  /**
   * Depth-first: each child that is a button is kept, and each child that is a container is
   * searched as well, so a button holding other buttons yields both.
   */
  private fun Container.buttons(): List<AbstractButton> =
    components.flatMap { listOfNotNull(it as? AbstractButton) + ((it as? Container)?.buttons() ?: emptyList()) }

  private fun ComposeAgentTimelineController.ask(query: String): ComposeMessage {
    waitFor({ timelineState.value }) {
      // The current session must already appear in the stored session list for this user and
      // response mode before the query is sent.
      val sessions = SessionManager.getInstance(project!!).availableSessions(Authenticator.current().authenticationState.value.toSessionUser(), responseMode)
      timelineState.value is TimelineState.Content && sessions.any { it.id == currentSessionInfo.value?.id }
    }
    // A completed exchange adds two messages, the user's query and the bot response, so the wait
    // below expects before + 2.
    val before = messages().size
    queryBoxController.queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd(query)
    // The cast cannot fail here, because the wait above only ends once the state is Content.
    submitUserQuery(timelineState.value as TimelineState.Content, ActiveModelProvider.getInstance().currentOrNull()!!)
    waitFor({ messages().map { it.chunks } }) {
      // The BotResponse cast only runs after the size check passes, because && short-circuits; the
      // wait ends when that response is no longer in progress.
      messages().size == before + 2 && (messages().last() as ComposeMessage.BotResponse).inProgress.value.not()
    }
    return messages().last()
  }

  private fun ComposeAgentTimelineController.messages(): List<ComposeMessage> =
    ((timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)?.messages.orEmpty()

  @Test
  fun `allowing context sharing on the page lets the Agent tab run a request it refused before`() {
    val project = openProject()
    // Set after openProject and before the controller is fetched, so the first query runs with
    // sharing off.
    settings.contextSharingMode = ContextSharingMode.NeverShare
    val agent = ComposeAgentTimelineController.getInstance(project)

    // The refused request must produce exactly one error chunk, whose title is the bundle's
    // context-required title.
    val refused = agent.ask("hello").chunks.filterIsInstance<ComposeChunk.Error>().single()
    assertEquals(SmlBundle.message("sml.studiobot.agentmode.requires.context.title"), refused.error.title)

    choose(project, "Use all Gemini features", "Apply to all projects")
    assertEquals(ContextSharingMode.AlwaysShare, settings.contextSharingMode)

    // Only markdown chunks contribute text; any other chunk adds an empty string.
    val answer = agent.ask("hello").chunks.joinToString("") { (it as? ComposeChunk.UnifiedMarkdown)?.rawMarkdown ?: "" }
    // With sharing allowed, the query reaches the model server, whose answer is expected to quote
    // the query in upper case.
    assertTrue(answer.startsWith("You said: \"HELLO\""), answer)
  }

  @Test
  fun `sharing for this project only asks per project and opts this project in, chat only shares nothing`() {
    val project = openProject()
    settings.contextSharingMode = ContextSharingMode.NeverShare

    // Choosing this project only sets the app-wide mode to ask per project and records an opt-in
    // for this project, so sharing is enabled here.
    choose(project, "Use all Gemini features", "Use context from this project")
    assertEquals(ContextSharingMode.AskPerProject, settings.contextSharingMode)
    assertEquals(StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn, project.service<StudioBotProjectSettings>().projectContextSharing)
    assertTrue(settings.isContextSharingEnabled(project))

    // Chat only turns sharing off for this project even though it was opted in just before.
    choose(project, "Use chat only")
    assertEquals(ContextSharingMode.NeverShare, settings.contextSharingMode)
    assertFalse(settings.isContextSharingEnabled(project))
  }

  @Test
  fun `authorizing while the page is open opens its code completion field`() {
    // Opened directly rather than through openProject, because this test needs no model provider.
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!.also { this.project = it }
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    val page = StudioBotConfigurable(project)
    // Matched by the exact title text, unlike choose, which matches by label prefix.
    val completion = page.createComponent().buttons().single { it.text == SmlBundle.message("sml.studiobot.settings.codeCompletion.title") }
    try {
      assertFalse(completion.isEnabled, "signed in, not authorized")
      // What the sign-in service's page does on Authorize, which the page's link opens.
      GoogleLoginService.getInstance().logIn(OAuthScope.entries)
      waitFor { completion.isEnabled }
    }
    finally {
      // The finally block disposes the page, logs every user out and logs in again with no scopes,
      // leaving a signed-in but unauthorized user for later tests.
      page.disposeUIResources()
      GoogleLoginService.getInstance().logOutAllUsers()
      GoogleLoginService.getInstance().logIn(emptyList())
    }
  }
}
