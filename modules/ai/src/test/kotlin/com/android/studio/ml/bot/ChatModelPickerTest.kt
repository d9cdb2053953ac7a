/*
 * Checks which models ChatModelPicker offers, and that the chosen model answers, against a local
 * ModelServer saved as a LOCAL provider. The test first waits for ActiveModelProvider to have a
 * current provider, then lists the picker's models, selects the configured one and streams an
 * answer from it. Finally it switches back to the default entry and checks that this entry is the
 * active provider's own model instance.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.buildPrompt
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach

class ChatModelPickerTest {
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)

  @BeforeEach
  fun settingsFolder() {
    // Each test's saved providers go into a fresh temporary folder.
    System.setProperty("idea.config.path", Files.createTempDirectory("ai-settings").toString())
  }

  @AfterEach
  fun stop() = server.close()

  @Test
  fun `the picker offers the active provider's model and a configured provider's, and the chosen one answers`() = runBlocking {
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    val picker = ChatModelPicker.getInstance()
    val active = ActiveModelProvider.getInstance()
    val end = System.currentTimeMillis() + 30_000
    // Polls every 20 ms for up to 30 s until a provider becomes active.
    while (active.currentOrNull() == null) {
      check(System.currentTimeMillis() < end) { "no active model provider" }
      Thread.sleep(20)
    }

    val offered = picker.availableModelIds()
    // The default entry comes first, followed by the configured provider's model under its display
    // name.
    assertEquals(listOf(defaultModelId.id, "Local stand-in/${ModelServer.MODEL_ID}"), offered.map { it.id })

    // The last entry offered is the local provider's model.
    picker.setChatModel(offered.last())
    val chosen = picker.currentChatModel()!!
    assertEquals(LocalChatModelProvider.NAME, chosen.modelId.providerName)
    val prompt = buildPrompt(null) { userMessage { text("hello", emptyList()) } }
    // All streamed pieces are joined into one string.
    val answer = chosen.model.generateContent(prompt, GenerationConfig()).toList().joinToString("") { it.text }
    // Only the first line is compared; the lines after it hold the message counts.
    assertEquals("You said: \"HELLO\"", answer.substringBefore("\n"))

    // The default entry is the active provider's own model.
    picker.setChatModel(defaultModelId)
    // assertSame requires the very same model object, not just an equal one.
    assertSame(active.currentOrNull()!!.model, picker.currentChatModel()!!.model)
  }
}
