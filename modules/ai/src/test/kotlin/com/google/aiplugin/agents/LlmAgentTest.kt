package com.google.aiplugin.agents

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.WriteInitialPlanTool
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class LlmAgentTest {
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)

  @AfterEach
  fun stop() = server.close()

  @Test
  fun `the agent runs the tool the model calls, sends back its result and ends with the model's answer`() = runBlocking {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!

    val agent = LlmAgent(tools = setOf(WriteInitialPlanTool()))
    val prompt = buildPrompt(project) { userMessage { text("""Plan it: write_initial_plan {"steps": ["read", "edit"]}""", emptyList()) } }
    val contents = agent.run(InvocationContext.create(project, "session-1"), model, prompt).toList()

    val call = contents.filterIsInstance<Content.FunctionCall>().single()
    assertEquals("write_initial_plan" to mapOf<String, Any>("steps" to listOf("read", "edit")), call.name to call.args)
    assertEquals("The plan has 2 steps.", contents.filterIsInstance<Content.FunctionCallResponse>().single().response)
    assertEquals(listOf("read", "edit"), PlanManager.getPlan("session-1")!!.steps)
    val answer = contents.filterIsInstance<Content.TextContent>().joinToString("") { it.response }
    assertEquals(true, answer.startsWith("The tool returned: The plan has 2 steps."), answer)
  }
}
