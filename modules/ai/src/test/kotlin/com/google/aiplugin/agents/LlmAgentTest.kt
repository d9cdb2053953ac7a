/*
 * Drives LlmAgent over the registered tools against a local ModelServer, whose reply calls the
 * tool named in the user message. Each run opens a new empty project with fresh config and system
 * folders, saves a local provider on the server's port, and collects the agent's whole output
 * flow. The tests read the call, its response and the text answer from that list, covering both a
 * malformed call and the call limit in RunConfig.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class LlmAgentTest {
  /**
   * Closed after each test; JUnit makes a new instance, and so a new server, for every test.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)

  @AfterEach
  fun stop() = server.close()

  /** Runs an agent offered the registered tools on [message], with the model stand-in, which calls the tool the message names. */
  private suspend fun run(message: String, runConfig: RunConfig = RunConfig()): List<Content> {
    // These properties are JVM-wide, so they are reset on every run to give it clean state.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
    val prompt = buildPrompt(project) { userMessage { text(message, emptyList()) } }
    // toList collects until the agent's loop ends, whether by an answer or by the call limit.
    return LlmAgent(tools = ToolsProvider.getTools(project)).run(InvocationContext.create(project, "session-1"), model, prompt, runConfig).toList()
  }

  @Test
  fun `the agent runs the tool the model calls, sends back its result and ends with the model's answer`() = runBlocking {
    // The empty project has no files, so code_search answers {"files":[]}.
    val contents = run("""Search: code_search {"terms": ["frobnicate"]}""")

    val call = contents.filterIsInstance<Content.FunctionCall>().single()
    // args hold the parsed JSON, so the array arrives as a List.
    assertEquals("code_search" to mapOf<String, Any>("terms" to listOf("frobnicate")), call.name to call.args)
    assertEquals("""{"files":[]}""", contents.filterIsInstance<Content.FunctionCallResponse>().single().response)
    val answer = contents.filterIsInstance<Content.TextContent>().joinToString("") { it.response }
    assertEquals(true, answer.startsWith("""The tool returned: {"files":[]}"""), answer)
  }

  @Test
  fun `a call with arguments of the wrong type is answered with the tool's description, and the loop stops at its call limit`() = runBlocking {
    val contents = run("""Search: code_search {"terms": 5}""", RunConfig(maxLlmCalls = 1))

    val response = contents.filterIsInstance<Content.FunctionCallResponse>().single()
    assertEquals(Content.FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL, response.status)
    assertEquals(true, response.response.startsWith("Error: Could not invoke code_search: ") && "code_search() searches" in response.response, response.response)
    assertEquals("Exceeded maximum number of agent calls (1)", (contents.last() as Content.TextContent).response)
  }
}
