package com.google.studiobot.agentsdk.models

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.bot.ChatModelPicker
import com.google.studiobot.datamodel.models.ModelApi

/** The models an agent conversation may use: the chat's chosen model and the active provider's. */
object ModelApiProvider {
  fun getModels(): List<ModelApi> =
    listOfNotNull(
      // Under the name the chat's model picker gives it (the default model's config has none).
      ChatModelPicker.getInstance().currentChatModel()?.let { StudioBotModelApi(it.model, it.modelId.displayName) },
      ActiveModelProvider.getInstance().currentOrNull()?.model?.let { StudioBotModelApi(it) },
    )
      .distinctBy { it.config().id to it.config().providerClass }

  /** [getModels], then every model that the configured providers offer (asked of each provider). */
  suspend fun fetchModels(): List<ModelApi> =
    (getModels() + ChatModelProvider.fetchModelsByProvider().flatMap { (providerName, configs) ->
        configs.mapNotNull { config -> config.id?.let { ChatModelProvider.model(providerName, it) }?.let(::StudioBotModelApi) }
      })
      .distinctBy { it.config().id to it.config().providerClass }
}
