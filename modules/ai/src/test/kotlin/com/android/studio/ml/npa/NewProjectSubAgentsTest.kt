/*
 * Runs SimpleNewProjectAgent and EngineerAgents directly on one user message, with a local
 * ModelServer as the model. That server answers a request by calling the tool it names. answers()
 * isolates the IDE paths, registers the server as a local provider and opens a new project. It
 * then collects the agent's whole output flow and joins its text parts, including a sub-agent's
 * reply. The server returns the sub-agent's request in capitals, so each test looks for its own
 * request uppercased.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The simple new-project agent and the engineer agents, with the model stand-in, which calls the tool a request names. */
class NewProjectSubAgentsTest {
  /**
   * A free port per test instance; closed after each test.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)

  @AfterEach
  fun stop() = server.close()

  /** The texts of [agent]'s run on [message] in a new project (a sub-agent's among them), joined. */
  private fun answers(agent: Agent, message: String): String = runBlocking {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("NotesApp").toString())!!
    // The model id is the provider's name, a slash and ModelServer.MODEL_ID; `!!` fails the test
    // if no model has that id.
    val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
    val prompt = buildPrompt(project) { userMessage { text(message, emptyList()) } }
    // runBlocking waits for the flow to finish. Only TextContent items are kept, and their
    // responses are joined with no separator.
    agent.run(InvocationContext.create(project, "session-1"), model, prompt, RunConfig()).toList()
      .filterIsInstance<Content.TextContent>().joinToString("") { it.response }
  }

  @Test
  fun `the simple agent's coder asks its product design sub-agent for the brief`() {
    // The agent gets only ReadFileTool besides its own sub-agent tools.
    val agent = SimpleNewProjectAgent("A notes app", setOf(ReadFileTool()))
    // The message names product_design_agent with its JSON arguments, so the server has the coder
    // call that sub-agent.
    val brief = answers(agent, """product_design_agent {"projectDescription": "A notes app"}""")

    // The product designer (the model stand-in) answers the brief's request in capitals.
    assertTrue("GENERATE A PROJECT BRIEF FOR AN ANDROID APP" in brief && "A NOTES APP" in brief, brief)
  }

  @Test
  fun `the engineer agents' coder hands the app to the critic agent`() {
    // critic_agent is the tool named here, and its prompt text is what must come back uppercased.
    val critique = answers(EngineerAgents(setOf(ReadFileTool())), """critic_agent {"prompt": "Test the notes app"}""")

    assertTrue("TEST THE NOTES APP" in critique, critique)
  }
}
