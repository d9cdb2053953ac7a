package com.google.studiobot.ui

/** What the user does in the model picker: choose a model, or one of its actions (by id). */
sealed interface ModelPickerEvent {
  data class SelectModel(val modelId: String) : ModelPickerEvent

  data class TriggerAction(val actionId: String) : ModelPickerEvent
}
