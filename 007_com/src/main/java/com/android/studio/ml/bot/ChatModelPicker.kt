package com.android.studio.ml.bot

import com.android.studio.ml.ActiveModelProvider
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.StateFlow

interface ChatModelPicker {
  /** The model the user chose last, as it is persisted. */
  val userSelectedModel: StateFlow<ModelId?>

  suspend fun availableModelIds(activeModelProvider: ActiveModelProvider = ActiveModelProvider.getInstance()): List<ModelId>

  fun currentChatModel(): ModelInfo?

  fun setChatModel(modelId: ModelId)

  companion object {
    // Every caller gets the same ChatModelPickerImpl object, the application's service.
    fun getInstance(): ChatModelPicker = service<ChatModelPicker>()
  }
}
