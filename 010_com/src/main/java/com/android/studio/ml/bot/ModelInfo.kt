package com.android.studio.ml.bot

import com.android.studio.ml.ChatModelProvider
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig

/** A chat model chosen in the model picker: its [modelId] and the [model] that answers. */
data class ModelInfo(val modelId: ModelId, val model: Model) {
  val id: ModelId
    get() = modelId

  val displayName: String
    get() = modelId.displayName ?: modelId.id

  companion object {
    /** The model of [config], from the registered provider that serves its id. */
    fun getInfo(config: ModelConfig): ModelInfo {
      val id = requireNotNull(config.id)
      val (providerName, model) = ChatModelProvider.providers().firstNotNullOfOrNull { provider ->
        provider.model(id)?.let { provider.name to it }
      } ?: throw IllegalArgumentException("No provider serves model $id")
      val modelId = ModelId(
        providerName = providerName,
        id = id,
        displayName = config.displayName,
        groupName = config.groupName,
        isFeedbackSupported = config.isFeedbackSupported,
      )
      return ModelInfo(modelId, model)
    }
  }
}
