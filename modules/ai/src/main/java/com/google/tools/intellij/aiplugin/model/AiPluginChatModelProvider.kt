/*
 * Lists the server's model configs for the chat's picker and answers every picked model with a new
 * AiPluginModel.
 */
package com.google.tools.intellij.aiplugin.model

import com.android.studio.ml.ChatModelProvider
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsRequest
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.AiPluginModel

/** The Cloud Code server's chat models (its model configs) in the chat's model picker; each answers as [AiPluginModel]. */
class AiPluginChatModelProvider : ChatModelProvider {
  override val name: String = NAME

  override suspend fun fetchAvailableModels(): List<ModelConfig> =
    AiPluginApi.getInstance().listModelConfigs(ListModelConfigsRequest()).modelConfigs.orEmpty().map {
      // A config without a display name shows its id; every model gets the same fixed token
      // limits.
      ModelConfig(id = it.id, providerClass = NAME, displayName = it.displayName ?: it.id, inputTokenLimit = 21_000,
                  outputTokenLimit = 6_000, isThirdParty = false)
    }

  /**
   * The id is not used, so every id yields the same kind of model.
   */
  override fun model(id: String): Model = AiPluginModel()

  companion object {
    // Used both as this provider's name and as each config's providerClass, linking picker entries
    // back here.
    const val NAME = "Cloud Code"
  }
}
