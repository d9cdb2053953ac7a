package com.android.studio.ml.journeys.view

import com.android.studio.ml.journeys.ActionData

/** What the Journeys editor's view reports: edits of the journey's name, description and actions, and its buttons. */
interface JourneysEditorViewListener {
  fun nameTextUpdated(text: String)

  fun nameTextUpdatedWriteToModel(text: String)

  fun descriptionTextUpdated(text: String)

  fun descriptionTextUpdatedWriteToModel(text: String)

  fun editorHasFocus(hasFocus: Boolean)

  fun addNewActionAt(index: Int)

  fun addNewActionWithText(text: String)

  fun actionValueUpdatedWriteToModel(index: Int, text: String)

  suspend fun actionValueUpdatedWriteToFile(index: Int, text: String)

  /** Moves the action at [fromIndex] (whose field holds [text]) to [toIndex]. */
  fun moveAction(text: String, fromIndex: Int, toIndex: Int)

  fun removeAction(index: Int)

  fun onPromptSelected(index: Int?)

  fun onNavigateActionClicked(action: ActionData)

  fun resetTestResults()

  fun runOnDevice()

  fun onStartRecorder()

  fun onStopRecorder()
}
