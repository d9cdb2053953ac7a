package com.google.studiobot.ui

/** The model picker: the chosen model's name and the menu's items. */
data class ModelPickerUiState(val selectedModelName: String, val items: List<ModelPickerItemUiState>, val isEnabled: Boolean)

/** An item of the model picker's menu. */
sealed interface ModelPickerItemUiState {
  data object Divider : ModelPickerItemUiState

  data class Header(val title: String) : ModelPickerItemUiState

  data class SelectableModel(val id: String, val name: String, val isSelected: Boolean) : ModelPickerItemUiState

  data class ActionItem(val id: String, val title: String) : ModelPickerItemUiState
}
