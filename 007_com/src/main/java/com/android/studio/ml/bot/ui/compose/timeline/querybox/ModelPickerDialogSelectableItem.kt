package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListController

sealed class ModelPickerDialogSelectableItem(selected: Boolean) : ModelPickerDialogItem, SelectableListController.Item(selected) {
  class Model(val modelId: ModelId, val isDefaultModel: Boolean, isSelected: Boolean = false) :
    ModelPickerDialogSelectableItem(isSelected) {
    /**
     * Equality includes the selection state, so the same model compares unequal once its highlight
     * changes.
     */
    override fun equals(other: Any?): Boolean =
      other is Model && other.modelId == modelId && other.isDefaultModel == isDefaultModel && other.isSelected == isSelected

    /**
     * Combines the same three fields as equals with factor 31, keeping hashCode consistent with
     * it.
     */
    override fun hashCode(): Int =
      modelId.hashCode() * 31 * 31 + isDefaultModel.hashCode() * 31 + isSelected.hashCode()
  }

  /** Opens the settings to add a Gemini API key. */
  object AddApiKey : ModelPickerDialogSelectableItem(false)

  /** Opens the model provider settings. */
  object ManageModelsKey : ModelPickerDialogSelectableItem(false)

  /** Signs in ([isSignedIn] false) or sets up the default model for the signed-in user. */
  class SetUpGemini(val isSignedIn: Boolean) : ModelPickerDialogSelectableItem(false)
}
