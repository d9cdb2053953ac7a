package com.android.studio.ml.bot

/**
 * Names a chat model: the [ChatModelProvider][com.android.studio.ml.ChatModelProvider] that serves it
 * ([providerName]) and its id there. [defaultModelId] stands for the active model provider's own model.
 */
data class ModelId(
  val providerName: String,
  val id: String,
  val displayName: String? = null,
  val groupName: String? = null,
  val isFeedbackSupported: Boolean = false,
  val engine: String? = null,
) {
  /** Whether the model comes from a provider other than the first-party one. */
  val isThirdPartyModel: Boolean
    get() = this != defaultModelId
}

/** The first-party model of the active model provider. */
val defaultModelId: ModelId = ModelId(providerName = "default", id = "default", displayName = "Default")

@JvmName("defaultModelIdValue")
fun getDefaultModelId(): ModelId = defaultModelId
