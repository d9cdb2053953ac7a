/*
 * Checks that SetDefaultChatModelProviderActivity selects the Pro model for a stored key, even
 * when a freshly built GeminiApiKeyServiceImpl has not yet run its own read. The flags, the model
 * picker and the key service are swapped for test versions. The finally block stores an empty key
 * and puts all three original services back. The activity runs against the default project.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** The start-up switch to the AI Studio Pro model for a user who stored a Gemini API key. */
class SetDefaultChatModelProviderActivityTest {
  @Test
  fun `a stored key switches the chat to the Pro model while the key service is still reading it`() = runBlocking {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val application = ApplicationManager.getApplication() as ComponentManagerEx
    val savedFlags = StudioBotFlags.getInstance()
    val savedPicker = ChatModelPicker.getInstance()
    val savedKeys = GeminiApiKeyService.getInstance()
    val pro = ModelId("google-aistudio", "gemini-2.5-pro", "Gemini 2.5 Pro")
    val chosen = mutableListOf<ModelId>()
    // The key service of a fresh start: its read of the stored key has not run yet.
    val notYetRun = object : CoroutineDispatcher() {
      override fun dispatch(context: CoroutineContext, block: Runnable) {}
    }
    application.replaceRegularServiceInstance(StudioBotFlags::class.java, object : StudioBotFlags {
      // Only this member is overridden; all other flags keep the interface's default answers.
      override fun isBringYourOwnKeyEnabled() = true
    })
    application.replaceRegularServiceInstance(ChatModelPicker::class.java, object : ChatModelPicker by savedPicker {
      // The picker offers only pro, and it records each chosen model instead of switching to it.
      override suspend fun availableModelIds(activeModelProvider: ActiveModelProvider) = listOf(pro)

      override fun setChatModel(modelId: ModelId) {
        chosen += modelId
      }
    })
    try {
      // The key is stored through the original service before the replacement service is built and
      // registered.
      savedKeys.setGeminiApiKey("my-key")
      application.replaceRegularServiceInstance(GeminiApiKeyService::class.java, GeminiApiKeyServiceImpl(CoroutineScope(notYetRun)))

      SetDefaultChatModelProviderActivity().execute(ProjectManager.getInstance().defaultProject)

      // Exactly one switch is expected, to pro.
      assertEquals(listOf(pro), chosen)
    } finally {
      // The empty key is stored through the original service before that service is registered
      // again.
      savedKeys.setGeminiApiKey("")
      application.replaceRegularServiceInstance(GeminiApiKeyService::class.java, savedKeys)
      application.replaceRegularServiceInstance(ChatModelPicker::class.java, savedPicker)
      application.replaceRegularServiceInstance(StudioBotFlags::class.java, savedFlags)
    }
  }
}
