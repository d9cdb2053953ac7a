package com.android.studio.ml.bot

import com.android.studio.ml.ActiveModelProvider
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.StateFlow

interface ChatModelPicker : ChatModelManager {
  /** The model the user chose last, as it is persisted. */
  val userSelectedModel: StateFlow<ModelId?>

  suspend fun availableModelIds(activeModelProvider: ActiveModelProvider = ActiveModelProvider.getInstance()): List<ModelId>

  fun currentChatModel(): ModelInfo?

  override fun getCurrentChatModelOrDefault(): Model? = currentChatModel()?.model

  fun setChatModel(modelId: ModelId)

  companion object {
    // Every caller gets the same ChatModelPickerImpl object, the application's service.
    fun getInstance(): ChatModelPicker = service<ChatModelPicker>()
  }
}
