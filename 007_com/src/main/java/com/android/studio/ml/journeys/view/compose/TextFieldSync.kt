/*
 * Turns the text field's content, read through TextValueProvider, into a snapshot flow. Each new
 * value goes to ActionValueUpdater, which writes it to the file when it changed.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.snapshotFlow

import com.android.studio.ml.journeys.ActionData
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener

import kotlinx.coroutines.flow.collectLatest

internal class TextFieldSync(
  private val textState: TextFieldState,
  private val itemIndex: Int,
  private val model: JourneysEditorViewModel,
  private val item: ActionData,
  private val listener: JourneysEditorViewListener,
) {
  suspend fun sync() {
    // collectLatest cancels an unfinished write when newer text arrives, and sync keeps suspending
    // until its coroutine is cancelled.
    snapshotFlow(TextValueProvider(textState))
      .collectLatest(ActionValueUpdater(itemIndex, model, item, listener)::invoke)
  }
}
