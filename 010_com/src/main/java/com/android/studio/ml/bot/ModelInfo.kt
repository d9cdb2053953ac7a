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
    /** The model of [config], found at its provider ([ModelConfig.providerName], else its class). */
    fun getInfo(config: ModelConfig): ModelInfo {
      val modelId = ModelId(
        providerName = config.providerName ?: config.providerClass,
        id = requireNotNull(config.id),
        displayName = config.displayName,
        groupName = config.groupName,
        isFeedbackSupported = config.isFeedbackSupported,
      )
      val model = ChatModelProvider.model(modelId.providerName, modelId.id)
        ?: throw IllegalArgumentException("No provider serves model ${modelId.id}")
      return ModelInfo(modelId, model)
    }
  }
}
