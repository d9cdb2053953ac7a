package com.android.studio.ml.experimental

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig

internal class GeminiChatModelProvider : ChatModelProvider {
  companion object {
    const val NAME = "google-aistudio"
  }

  override val name = NAME

  override suspend fun fetchAvailableModels(): List<ModelConfig> = when {
    isGeminiChatProviderEnabled() -> GeminiModels.entries.map { it.config }
    else -> emptyList()
  }

  override fun model(id: String): Model? {
    if (!isGeminiChatProviderEnabled()) return null
    val model = GeminiModels.entries.firstOrNull() { it.config.id == id } ?: return null
    // The key is read each time the lambda runs, so a key changed later is picked up.
    return GeminiModel(model, apiKeyProvider = { GeminiApiKeyService.getInstance().getGeminiApiKey() ?: "" })
  }

  /**
   * This needs both the feature flag and a stored key, and listing and lookup share the check so
   * they always agree.
   */
  private fun isGeminiChatProviderEnabled(): Boolean = with(StudioBotFlags.getInstance()) {
    isBringYourOwnKeyEnabled && GeminiApiKeyService.getInstance().hasGeminiApiKey.value
  }
}
