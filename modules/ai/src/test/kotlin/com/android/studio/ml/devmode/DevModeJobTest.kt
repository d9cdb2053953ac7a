/*
 * Checks the chat commands that switch into and out of dev mode. A local model server and an AIDA
 * server forwarding to it back the AIDA provider; `/model codey` selects it first, `/model dev`
 * then wraps it in a DevModeModelProvider that answers through it, and `/devmode off` returns to
 * the AIDA provider.
 */
package com.android.studio.ml.devmode

import aidaserver.AidaServer
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.commands.BotCommands
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer

/** The chat's `/model dev` and `/devmode off`: the registered dev-mode provider wraps the AIDA provider and is left again. */
class DevModeJobTest {
  @Test
  fun `dev mode is offered, answers through its backing provider, and is turned off`() = runBlocking<Unit> {
    ModelServer(port = 0, chunkDelayMillis = 0).use { modelServer ->
      val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)
      System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
      try {
        (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
        // Codey is selected first, so dev mode wraps it, and the reply names "DevMode (Codey)".
        BotCommands.model(listOf("codey"))
        assertEquals("Now talking to DevMode (Codey).", BotCommands.model(listOf("dev")).message)

        val devMode = assertIs<DevModeModelProvider>(ActiveModelProvider.getInstance().currentOrNull())
        val prompt = buildPrompt(null) { userMessage { text("hello dev", emptyList()) } }
        // All streamed chunk texts are joined and only the first line is compared; the echo
        // repeats the prompt in capitals.
        val answer = devMode.model.generateContent(prompt, GenerationConfig()).toList().joinToString("") { it.text }
        assertEquals("You said: \"HELLO DEV\"", answer.substringBefore("\n"))

        assertEquals("Now talking to Codey.", BotCommands.devMode(listOf("off")).message)
        assertIs<AidaModelProvider>(ActiveModelProvider.getInstance().currentOrNull())
      } finally {
        // The property is cleared so later tests do not reach the closed AIDA server.
        System.clearProperty(AidaEndpoint.ADDRESS_PROPERTY)
        aidaServer.close()
      }
    }
  }
}
