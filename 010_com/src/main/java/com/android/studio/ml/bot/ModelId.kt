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

  /** Ids are told apart by what the settings keep of them, not the display name (refreshed from the model) or the engine. */
  override fun equals(other: Any?) = other is ModelId && providerName == other.providerName && id == other.id &&
    groupName == other.groupName && isFeedbackSupported == other.isFeedbackSupported

  override fun hashCode() = listOf(providerName, id, groupName, isFeedbackSupported).hashCode()
}

/** The first-party model of the active model provider. */
val defaultModelId: ModelId = ModelId(providerName = "default", id = "default", displayName = "Default")

@JvmName("defaultModelIdValue")
fun getDefaultModelId(): ModelId = defaultModelId
