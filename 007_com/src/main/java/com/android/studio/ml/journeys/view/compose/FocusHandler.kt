/*
 * Handles focus changes on one card's prompt field and stores the focus flag in shared state.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.android.studio.ml.journeys.ActionData
import com.android.studio.ml.journeys.view.JourneysEditorViewListener

internal class FocusHandler(
  private val listener: JourneysEditorViewListener,
  private val itemIndex: Int,
  private val item: ActionData,
  private val textState: TextFieldState,
  private val hasFocus: MutableState<Boolean>,
) : (FocusState) -> Unit {
  override fun invoke(it: FocusState) {
    hasFocus.value = it.hasFocus
    // Gaining focus selects this prompt. Losing focus writes the typed text to the model only if
    // it differs from the item's prompt. TextFieldSync writes to the file instead.
    if (hasFocus.value) {
      listener.onPromptSelected(itemIndex)
    } else {
      if (item.prettyPrintedPrompt != textState.text.toString()) {
        listener.actionValueUpdatedWriteToModel(itemIndex, textState.text.toString())
      }
    }
  }
}
