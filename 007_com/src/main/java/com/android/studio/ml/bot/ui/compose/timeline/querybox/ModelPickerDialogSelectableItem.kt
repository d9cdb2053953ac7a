package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListController

sealed class ModelPickerDialogSelectableItem(selected: Boolean) : ModelPickerDialogItem, SelectableListController.Item(selected) {
  class ModelItem(val modelId: ModelId, val isActiveModel: Boolean, selected: Boolean = false) :
    ModelPickerDialogSelectableItem(selected) {
    /**
     * Equality includes the selection state, so the same model compares unequal once its highlight
     * changes.
     */
    override fun equals(other: Any?): Boolean =
      other is ModelItem && other.modelId == modelId && other.isActiveModel == isActiveModel && other.isSelected == isSelected

    /**
     * Combines the same three fields as equals with factor 31, keeping hashCode consistent with
     * it.
     */
    override fun hashCode(): Int =
      modelId.hashCode() * 31 * 31 + isActiveModel.hashCode() * 31 + isSelected.hashCode()
  }

  class AddApiKeyItem(selected: Boolean = false) : ModelPickerDialogSelectableItem(selected) {
    /**
     * All instances with the same selection state are equal.
     */
    override fun equals(other: Any?): Boolean = other is AddApiKeyItem && other.isSelected == isSelected

    override fun hashCode(): Int = isSelected.hashCode()
  }
}
