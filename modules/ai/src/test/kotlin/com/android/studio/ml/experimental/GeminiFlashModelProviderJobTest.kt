/*
 * Checks that the Gemini Flash provider is listed for the `/model` command and that it is enabled
 * only once a gemini.key file exists in the user's home. user.home points at a temporary folder
 * and the Gemini API base URL at a local model server, and both properties are restored
 * afterwards.
 */
package com.android.studio.ml.experimental

import com.android.studio.ml.bot.action.internal.SelectModelAction
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.buildPrompt
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer

/** The chat's `/model geminiflash`: the registered Gemini Flash provider, asked through the Gemini API stand-in. */
class GeminiFlashModelProviderJobTest {
  @Test
  fun `Gemini Flash is offered to the model command and answers with the key of the user's home, and is off without one`() = runBlocking {
    // Keeps both properties, null when unset, so the finally block restores or clears each one.
    val saved = listOf("user.home", "gemini.api.base.url").associateWith { System.getProperty(it) }
    val home = Files.createTempDirectory("home")
    try {
      ModelServer(port = 0, chunkDelayMillis = 0).use { server ->
        System.setProperty("user.home", home.toString())
        System.setProperty("gemini.api.base.url", "http://localhost:${server.port}/v1beta")
        assertTrue("geminiflash" in SelectModelAction.getAvailableModelProviderNames())
        // The temporary home has no key file yet, so a provider created now is disabled.
        assertFalse(GeminiFlashModelProvider().isEnabled)

        // A fresh provider is created after the key file is written, and its answer echoes the
        // prompt in capitals on the first line.
        home.resolve("gemini.key").writeText("any-key\n")
        val provider = GeminiFlashModelProvider()
        val prompt = buildPrompt(null) { userMessage { text("hello flash", emptyList()) } }
        val answer = provider.model.generateContent(prompt, GenerationConfig()).toList().joinToString("") { it.text }
        assertEquals("You said: \"HELLO FLASH\"", answer.substringBefore("\n"))
      }
    } finally {
      saved.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
    }
  }
}
