/*
 * Runs the agent against a local model server on a copy of the test checkout. Each prompt leads to
 * one tool call whose answer is checked. withCheckout saves a model provider pointing at the
 * server, lets a test change the checkout, opens and syncs it, and always closes the project.
 * toolResponse then runs the agent with every tool offered for the project and returns the single
 * function-call response. The provider must be saved before toolResponse looks the model up by
 * that provider's name.
 */
package com.android.tools.asfp.gemini.agent

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.asfp.TestCheckout
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.ToolsProvider
import com.google.gson.JsonParser
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * The agent calls `soong_build` and `soong_test`, offered by the registered Soong tools provider (019's
 * AsfpExternalToolsProvider), on the test checkout through the model stand-in.
 */
class AsfpToolsProviderTest {
  /**
   * Port 0 lets the system pick a free port, which withCheckout reads back; no delay is put
   * between answer chunks.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)

  /**
   * The server is closed after every test, so each test's instance is gone before the next starts.
   */
  @AfterEach
  fun stop() = server.close()

  /** What the agent's tool call on [message] answered the model. */
  private fun toolResponse(project: Project, message: String): String = runBlocking {
    val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
    val prompt = buildPrompt(project) { userMessage { text(message, emptyList()) } }
    // From everything the run emits, only function-call responses are kept, and single() requires
    // exactly one tool call per message.
    LlmAgent(tools = ToolsProvider.getTools(project)).run(InvocationContext.create(project, "s"), model, prompt, RunConfig())
      .toList().filterIsInstance<Content.FunctionCallResponse>().single().response
  }

  /**
   * Opens a copy of the test checkout, changed by [prepare], as a project set up for the local model stand-in, and runs
   * [block] on it once the sync that opening starts has ended (until then a Soong task is refused as busy). The code
   * search index is off.
   */
  private fun withCheckout(prepare: (Path) -> Unit = {}, block: (Path, Project) -> Unit) {
    // A fresh config folder per test keeps saved provider state from leaking between tests.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("gemini.rag.index", "none")
    // Saves one local provider whose data is the server's port, so model requests reach this
    // server.
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    val top = TestCheckout.create()
    // Changes are made before the project opens, so the sync that opening starts already sees
    // them.
    prepare(top)
    val project = TestCheckout.openSynced(top)
    try {
      block(top, project)
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  /**
   * The module Hello is in the test checkout; Missing is not, and it is used for the failure case.
   */
  @Test
  fun `soong_build builds a module and answers its result as JSON, and a missing module is reported`() = withCheckout { top, project ->
    val built = JsonParser.parseString(toolResponse(project, """soong_build {"targets": ["Hello"]}""")).asJsonObject
    assertEquals("BUILD", built["type"].asString)
    assertEquals("Task completed successfully", built["status"].asString)
    assertTrue(top.resolve("out/soong/.intermediates/packages/apps/Hello/Hello/android_common/javac/Hello.jar").exists())

    val missing = toolResponse(project, """soong_build {"targets": ["Missing"]}""")
    // A failed call answers with "Error: " before its JSON; removePrefix strips it and leaves text
    // without it unchanged.
    val failed = JsonParser.parseString(missing.removePrefix("Error: ")).asJsonObject
    assertEquals("Task failed to complete", failed["status"].asString, missing)
    // The error text names the unknown target, and the raw answer is printed if either check
    // fails.
    assertTrue("unknown target 'Missing'" in failed["error"].asString, missing)
  }

  @Test
  fun `soong_test runs a host test through atest and answers its failed tests`() = withCheckout({ top ->
    val tests = top.resolve("frameworks/libs/greeting/tests")
    // One test passes and one throws, so the run ends with exactly one failure.
    tests.resolve("src/greeting").createDirectories().resolve("GreetingTest.java").writeText(
      "package greeting;\npublic class GreetingTest {\n  public void testPasses() {}\n  public void testFails() { throw new AssertionError(); }\n}\n")
    // The host test module is declared beside the sources, so the sync picks it up.
    tests.resolve("Android.bp").writeText("java_test_host {\n    name: \"GreetingTests\",\n    srcs: [\"src/**/*.java\"],\n}\n")
  }) { _, project ->
    val answer = toolResponse(project, """soong_test {"target": "GreetingTests", "args": [], "isDeviceTest": false}""")
    val result = JsonParser.parseString(answer).asJsonObject
    assertEquals("TEST", result["type"].asString)
    // A run whose tests fail still completes, with this status rather than the failure status used
    // for a missing module.
    assertEquals("Task completed, but with errors", result["status"].asString, answer)
    // The error field lists each failed test and a pass/fail count for the module.
    assertTrue("greeting.GreetingTest#testFails: FAILED" in result["error"].asString, answer)
    assertTrue("GreetingTests: Passed: 1, Failed: 1" in result["error"].asString, answer)
  }
}
