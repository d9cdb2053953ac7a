/*
 * Works out which chat model the assistant uses. availableModelIds lists the default entry first,
 * then every model from each provider. currentChatModel turns the persisted choice into a live
 * model, falling back to the active default when needed. setChatModel stores a new choice. The
 * only shared state is StudioBotAppSettings.chatModelId: setChatModel writes it and
 * currentChatModel reads it on every call.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.intellij.openapi.diagnostic.thisLogger

internal object ChatModelPickerImpl : ChatModelPicker {
  override suspend fun availableModelIds(): List<ModelId> = buildList {
    add(defaultModelId)

    val modelsByProviders: Map<String, List<ModelConfig>> = ChatModelProvider.fetchModelsByProvider()
    for ((provider, models) in modelsByProviders) {
      // requireNotNull throws if any config has a null id, so one such config makes the whole
      // listing fail.
      models.forEach {
        add(
          ModelId(
            providerName = provider,
            id = requireNotNull(it.id),
            displayName = it.displayName
          )
        )
      }
    }
  }

  override fun currentChatModel(): ModelInfo? {
    val defaultChatModelProvider = ActiveModelProvider.getInstance().currentOrNull()
    val currentDefaultModel: Model? = defaultChatModelProvider?.model

    val appSettings = StudioBotAppSettings.getInstance()
    val userSelectedModelId = appSettings.chatModelId

    return when {
      // The default entry resolves to whatever ActiveModelProvider holds right now; if that is
      // empty the result is null, with no other fallback.
      userSelectedModelId == defaultModelId -> {
        currentDefaultModel?.let {
          ModelInfo(defaultModelId, currentDefaultModel)
        }
      }
      else -> {
        val userSelectedModel: Model? = ChatModelProvider.model(
          userSelectedModelId.providerName,
          userSelectedModelId.id
        )
        
        when {
          userSelectedModel != null -> {
            val config = userSelectedModel.config()
            // The display name comes from the live config, so it can differ from the name stored
            // in the settings.
            ModelInfo(
              userSelectedModelId.copy(displayName = config.displayName),
              userSelectedModel
            )
          }
          currentDefaultModel != null -> {
            // User selected model is not available, fall back to the default model
            thisLogger().warn("User selected model ($userSelectedModelId) is not available, using default model")
            ModelInfo(defaultModelId, currentDefaultModel)
          }
          else -> {
            thisLogger().warn("No chat model available")
            null
          }
        }
      }
    }
  }

  /**
   * The id is stored without checking it; an unknown id is later handled by the fallback in
   * currentChatModel.
   */
  override fun setChatModel(modelId: ModelId) {
    StudioBotAppSettings.getInstance().chatModelId = modelId
  }
}
