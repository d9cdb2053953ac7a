/*
 * Tests the Google AI Studio row of the model providers settings. The first test swaps in flags
 * with bring-your-own-key enabled and points the Gemini API at a local model server, then follows
 * the key from the row, through fetching models and saving, into the key service and the chat
 * model lookup. The second checks that fetching models on the UI thread returns at once and fills
 * the row later. The third checks that a key that fails to load is not overwritten when the
 * settings are saved.
 */
package com.android.studio.ml.experimental.settings

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.experimental.GeminiChatModelProvider
import com.android.studio.ml.experimental.GeminiModels
import com.android.studio.ml.templates.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer

/** The model providers page's Google AI Studio row: its key reaches the key service, and the chat's Gemini models answer with it. */
class AIStudioModelProviderSettingsJobTest {
  @Test
  fun `the AI Studio row lists the API's models for its key, saves the key, and the Gemini models then answer`() = runBlocking {
    val application = ApplicationManager.getApplication() as ComponentManagerEx
    val savedFlags = StudioBotFlags.getInstance()
    val savedUrl = System.getProperty("gemini.api.base.url")
    // Only isBringYourOwnKeyEnabled is overridden, and the saved flags service is put back in the
    // finally block.
    application.replaceRegularServiceInstance(StudioBotFlags::class.java, object : StudioBotFlags {
      override fun isBringYourOwnKeyEnabled() = true
    })
    try {
      ModelServer(port = 0, chunkDelayMillis = 0).use { server ->
        System.setProperty("gemini.api.base.url", "http://localhost:${server.port}/v1beta")
        // Starts with an empty key so the row and the model lookup below begin in the no-key
        // state.
        GeminiApiKeyService.getInstance().setGeminiApiKey("")
        val aiStudio = ModelProviderSettingsConfiguration.modelProviderSettingsConfigurationForProviderType(ProviderType.AI_STUDIO)!!
        val rows = mutableListOf<ProviderDetails>()
        // Default settings add exactly one row for this provider type; `single()` fails otherwise.
        aiStudio.loadDefaultSettings(rows)
        val row = rows.single()
        assertEquals("Google AI Studio", row.description)
        // Without a key, fetchModels returns a failure carrying "No API key.", and no Gemini chat
        // model is available.
        assertEquals("No API key.", aiStudio.fetchModels(row).exceptionOrNull()?.message)
        assertNull(ChatModelProvider.model(GeminiChatModelProvider.NAME, GeminiModels.GEMINI_2_5_FLASH.id))

        (row.providerData as AIStudioProviderData).apiKey = "my-key"
        assertEquals(listOf("stand-in-echo"), aiStudio.fetchModels(row).getOrThrow().map { it.identifier })
        // Saving writes the row's key into the key service, after which the Gemini 2.5 Flash model
        // resolves and answers.
        aiStudio.saveSettings(rows)
        assertEquals("my-key", GeminiApiKeyService.getInstance().getGeminiApiKey())
        val model = ChatModelProvider.model(GeminiChatModelProvider.NAME, GeminiModels.GEMINI_2_5_FLASH.id)!!
        val prompt = buildPrompt(null) { userMessage { text("hello studio", emptyList()) } }
        val answer = model.generateContent(prompt, GenerationConfig()).toList().joinToString("") { it.text }
        assertEquals("You said: \"HELLO STUDIO\"", answer.substringBefore("\n"))
      }
    } finally {
      // Clears the key and restores the URL property so later tests start without a key.
      GeminiApiKeyService.getInstance().setGeminiApiKey("")
      if (savedUrl == null) System.clearProperty("gemini.api.base.url") else System.setProperty("gemini.api.base.url", savedUrl)
      application.replaceRegularServiceInstance(StudioBotFlags::class.java, savedFlags)
    }
  }

  @Test
  fun `fetching the models leaves the UI thread free while the provider answers, then lists them`() {
    // The model fetcher suspends until this deferred completes, standing in for a slow answer.
    val answer = CompletableDeferred<Unit>()
    val row = ProviderDetails("Google AI Studio", ProviderType.AI_STUDIO)
    val panel = AIStudioProviderInfoPanel(ProviderType.AI_STUDIO, { row }) {
      answer.await()
      Result.success(listOf(ModelDetails("Flash", "flash")))
    }
    val returned = CountDownLatch(1)
    // fetchLatestModels is called on the UI thread, and the latch records that the call returned
    // while the fetcher was still waiting.
    SwingUtilities.invokeLater {
      panel.modelInformationTablePanel.fetchLatestModels { row }
      returned.countDown()
    }
    try {
      // The call must return within 5 seconds while the answer is still held back; the finally
      // block releases the fetcher even if this fails.
      assertTrue(returned.await(5, TimeUnit.SECONDS))
    } finally {
      answer.complete(Unit)
    }
    val end = System.currentTimeMillis() + 5_000
    // Polls up to 5 seconds for the row to receive the model list once the fetch completes.
    while (row.modelList.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals(listOf("flash"), row.modelList.map { it.identifier })
  }

  @Test
  fun `a stored key that cannot be read on load is not erased by the next save`() {
    val written = mutableListOf<String>()
    // The service reports that a key exists but throws on every read, and any write is recorded.
    val keys = object : GeminiApiKeyService {
      override val hasGeminiApiKey = MutableStateFlow(true)
      override fun getGeminiApiKey(): String? = throw IllegalStateException("credential store unavailable")
      override fun setGeminiApiKey(apiKey: String) { written += apiKey }
    }
    val aiStudio = AIStudioModelProviderSettings({ keys }, { object : StudioBotFlags { override fun isBringYourOwnKeyEnabled() = true } })
    val rows = mutableListOf<ProviderDetails>()
    aiStudio.loadDefaultSettings(rows)
    // Load then save with nothing changed must leave `written` empty, so the unreadable stored key
    // is kept.
    aiStudio.saveSettings(rows)
    assertEquals(0, written.size)
  }
}
