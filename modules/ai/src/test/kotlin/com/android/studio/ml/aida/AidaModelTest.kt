/*
 * Tests the AIDA model and provider against a local AIDA server that forwards to a local model
 * server. The model server echoes the last user message in upper case, together with message
 * counts, which lets each test check what was sent. One test instance serves every test, so the
 * servers start once when the class is built and close once in the after-all hook. The endpoint
 * setting is pointed at the AIDA server before any model is created.
 */
package com.android.studio.ml.aida

import aidaserver.AidaServer
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AidaModelTest {
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * The AIDA server forwards to the model server's OpenAI-style base URL. Both servers are given
   * port 0 and report the port they actually use.
   */
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)

  init {
    // AidaEndpoint's setting, pointed at the stand-in.
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    // The application's endpoint too, should an earlier test have created it for another server.
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
  }

  @AfterAll
  fun stop() {
    aidaServer.close()
    modelServer.close()
  }

  @Test
  fun `a conversation is sent with its preamble and history and the answer streams back in chunks`() = runBlocking {
    val prompt = buildPrompt(null) {
      systemMessage { text("Be brief.", emptyList()) }
      userMessage { text("how are you", emptyList()) }
      modelMessage { text("fine", emptyList()) }
      userMessage { text("and the weather?", emptyList()) }
    }
    val pieces = AidaModel(RateLimits(1, 1, 1)).generateContent(prompt, GenerationConfig()).toList().map { (it as Content.TextContent).text }
    // More than one piece shows the answer arrived in chunks and was not sent whole.
    assertTrue(pieces.size > 1, "streamed in pieces: $pieces")
    // The preamble as the system message, the history and the current question: four messages, two from the user.
    assertEquals("You said: \"AND THE WEATHER?\"\n\n(4 messages received, 2 of them from you.)", pieces.joinToString(""))
  }

  @Test
  fun `the signed-in user's chat provider is the AIDA provider and its model answers through the service`() = runBlocking {
    val active = ActiveModelProvider.getInstance()
    // The provider becomes active asynchronously, so the test polls first until the provider is
    // active and then until it is ready.
    waitFor { active.currentOrNull() is AidaModelProvider }
    val provider = active.currentOrNull()!!
    // The sign-in stand-in has the local user signed in: nothing is left to onboard, and the service's probe is answered.
    waitFor { provider.isReadyForUse }
    val prompt = buildPrompt(null) { userMessage { text("which model?", emptyList()) } }
    // The pieces are joined into one answer. A single user message gives the counts of 1 and 1
    // seen below.
    val answer = provider.model.generateContent(prompt, GenerationConfig()).toList().joinToString("") { it.text }
    assertEquals("You said: \"WHICH MODEL?\"\n\n(1 messages received, 1 of them from you.)", answer)

    // Signed out, the provider asks for its onboarding (the sign-in) again.
    Authenticator.current().logOut()
    // Readiness follows sign-in both ways: it drops after logging out and returns after logging
    // in.
    waitFor { !provider.isReadyForUse }
    Authenticator.current().logIn()
    waitFor { provider.isReadyForUse }
  }

  @Test
  fun `a function the prompt offers comes back as a call when the model asks for it`() = runBlocking {
    val readFile = Prompt.Function("read_file", "Reads a file", listOf(Prompt.FunctionParameter("path", Prompt.FunctionParameterType.String)))
    val prompt = Prompt(listOf(Prompt.UserMessage(listOf(Prompt.TextChunk("read_file {\"path\": \"a.txt\"}")))), functions = listOf(readFile))
    // The prompt's text is in the form the model server treats as a call to an offered function.
    // The answer must be that single call, with its arguments parsed into a map.
    val call = AidaModel(RateLimits(1, 1, 1)).generateContent(prompt, GenerationConfig()).toList().single() as Content.FunctionCall
    assertEquals("read_file", call.name)
    assertEquals(mapOf("path" to "a.txt"), call.args)
  }

  /**
   * Polls every 20 ms for up to 30 seconds. A condition that throws counts as not yet met, and
   * running out of time fails with an IllegalStateException from check.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!runCatching(condition).getOrDefault(false)) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }

  @Test
  fun `conversations beyond the hourly limit are refused before anything is sent`() {
    val model = AidaModel(RateLimits(completionsPerHour = 5, conversationsPerHour = 1, generationsPerHour = 5))
    val prompt = buildPrompt(null) { userMessage { text("hi", emptyList()) } }
    // This first conversation uses up the allowance of one conversation per hour. Its result is
    // never collected, because the limit is applied when generateContent is called.
    model.generateContent(prompt, GenerationConfig())
    val refused = assertFailsWith<StatusRuntimeException> { model.generateContent(prompt, GenerationConfig()) }
    // The status shows that the client's own limiter refused the second conversation.
    assertEquals(Status.CLIENT_SIDE_RATE_LIMIT, refused.status)
  }
}
