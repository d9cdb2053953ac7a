package com.android.studio.ml.bot

interface ChatModelPicker {
  suspend fun availableModelIds(): List<ModelId>

  fun currentChatModel(): ModelInfo?

  fun setChatModel(modelId: ModelId)

  companion object {
    // Every caller gets the same ChatModelPickerImpl object, which keeps no state of its own.
    fun getInstance(): ChatModelPicker = ChatModelPickerImpl
  }
}
