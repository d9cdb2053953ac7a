/*
 * Checks the local chat-model backend against one ModelServer per test, from the saved provider
 * list through to streamed answers. Each test first points idea.config.path at a new folder, then
 * saves providers through ModelDataStateManager: a LOCAL provider that reaches the server by port,
 * and a REMOTE provider that reaches it by base URL. ChatModelProvider lists models under ids of
 * the form provider name, slash, model id, and can resolve those ids back into models. The
 * settings page fetches a provider's models off the UI thread. The last two tests call
 * OpenAiChatImpl's argument parser and chunk assembler directly, with no server.
 */
package com.android.studio.ml.backends.local

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.openai.OpenAiChatImpl
import com.android.studio.ml.backends.local.openai.OpenAiChatImpl.Companion.assembleResponseChunks
import com.android.studio.ml.backends.local.openai.sanitizeMultilineString
import com.android.studio.ml.templates.modelproviders.ModelProviderConfigurable
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.gson.Gson
import com.openai.models.chat.completions.ChatCompletionChunk.Choice.Delta
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JButton
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach

class LocalChatModelProviderTest {
  /**
   * Under JUnit's default lifecycle, each test gets a new instance and therefore its own server,
   * which stop closes afterwards.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)

  @BeforeEach
  fun settingsFolder() {
    // Each test's saved providers go into a fresh temporary folder.
    System.setProperty("idea.config.path", Files.createTempDirectory("ai-settings").toString())
  }

  @AfterEach
  fun stop() = server.close()

  @Test
  fun `a provider added on the settings page is offered in the model picker and its model streams the answer`() = runBlocking {
    // Both providers reach the same server: the local one through the port as a string, the remote
    // one through openAiBaseUrl with the key "key".
    ModelDataStateManager.saveState(
      listOf(
        ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())),
        ProviderDetails("Remote stand-in", ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(server.openAiBaseUrl, "key")),
      )
    )

    // getValue throws if nothing is listed under LocalChatModelProvider.NAME.
    val offered = ChatModelProvider.fetchModelsByProvider().getValue(LocalChatModelProvider.NAME).map { it.id }
    // The ids come back in the order the providers were saved, each one being the display name,
    // "/", and the server's model id.
    assertEquals(listOf("Local stand-in/${ModelServer.MODEL_ID}", "Remote stand-in/${ModelServer.MODEL_ID}"), offered)

    for (id in offered) {
      // Each offered id is resolved back into a model. The id is nullable, hence the !!, and a
      // failed lookup also fails through !!.
      val model = ChatModelProvider.model(LocalChatModelProvider.NAME, id!!)!!
      val prompt = buildPrompt(null) {
        userMessage { text("how are you", emptyList()) }
        modelMessage { text("fine", emptyList()) }
        userMessage { text("and the weather?", emptyList()) }
      }
      // The cast fails the test if any streamed piece is not plain text.
      val pieces = model.generateContent(prompt, GenerationConfig()).toList().map { (it as Content.TextContent).text }
      // More than one piece shows that the answer was streamed rather than returned as a single
      // reply.
      assertTrue(pieces.size > 1, "streamed in pieces: $pieces")
      // The default instructions, then the three messages: the stand-in counts them and echoes the last question.
      assertEquals("You said: \"AND THE WEATHER?\"\n\n(4 messages received, 2 of them from you.)", pieces.joinToString(""))
    }
  }

  @Test
  fun `Fetch models on the settings page lists the models the local provider's server serves`() {
    // Only the local provider is saved, so only its server is asked for models.
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    val page = ModelProviderConfigurable()
    val panel = page.createComponent()!!
    // reset runs after createComponent, so the page's UI exists when the saved providers are
    // loaded into it.
    page.reset()

    // This is a depth-first walk of the Swing tree that starts with the component itself.
    fun Component.all(): Sequence<Component> = sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())
    // The button is found by its tooltip; first throws if no such button exists.
    panel.all().filterIsInstance<JButton>().first { it.toolTipText == "Fetch models" }.doClick()
    // The models are fetched off the UI thread; the page has changes once they arrive.
    val deadline = System.currentTimeMillis() + 10_000
    // The loop polls every 50 ms for up to 10 s. On timeout it simply falls through, and the
    // assertion below reports the failure.
    while (!page.isModified() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    // apply writes the fetched models back through ModelDataStateManager.
    page.apply()

    // The server's model id is used both as the model's id and as its second field. single also
    // checks that exactly one provider is persisted.
    assertEquals(listOf(ModelDetails(ModelServer.MODEL_ID, ModelServer.MODEL_ID)), ModelDataStateManager.getPersistedState().single().modelList)
  }

  @Test
  fun `tool call arguments with raw line breaks in strings are parsed`() {
    // The Kotlin "\n" inside this literal is a real line break within a JSON string value.
    // parseArguments still turns it into the map below.
    val raw = "{\"path\": \"a.kt\", \"text\": \"line 1\nline 2\"}"
    assertEquals(mapOf("path" to "a.kt", "text" to "line 1\nline 2"), OpenAiChatImpl.parseArguments(raw))
    // When the line break is already escaped, sanitizeMultilineString returns null.
    assertNull(sanitizeMultilineString("{\"a\": \"b\\nc\"}", Gson()))
  }

  @Test
  fun `a reply whose role comes only in its first delta is emitted whole, with its tool call`() = runBlocking {
    // This builds a tool-call delta at index 0. It sets an id only when callId is given, and
    // arguments only when fragment is given.
    fun call(callId: String?, fragment: String?) = Delta.ToolCall.builder().index(0).apply { callId?.let { id(it) } }
      .function(Delta.ToolCall.Function.builder().apply { fragment?.let { arguments(it) } }.build()).build()
    // Only the first delta carries the role. The text arrives in two deltas, and one tool call
    // arrives in three deltas that all share index 0: first its id, then two argument fragments.
    val deltas = listOf(
      Delta.builder().role(Delta.Role.ASSISTANT).build(),
      Delta.builder().content("Hel").build(),
      Delta.builder().content("lo").build(),
      Delta.builder().toolCalls(listOf(call("read_file", null))).build(),
      Delta.builder().toolCalls(listOf(call(null, "{\"path\": "))).build(),
      Delta.builder().toolCalls(listOf(call(null, "\"a.kt\"}"))).build(),
    )
    val contents = deltas.asFlow().assembleResponseChunks().toList()
    // "Hel" and "lo" are joined into the single text "Hello".
    assertEquals(listOf("Hello"), contents.filterIsInstance<Content.TextContent>().map { it.text })
    // The fragments '{"path": ' and '"a.kt"}' are concatenated and parsed as one call's arguments.
    val call = contents.filterIsInstance<Content.FunctionCall>().single()
    assertEquals("read_file" to mapOf("path" to "a.kt"), call.name to call.args)
  }
}
