/*
 * Move-down handler that passes the card's current text, so unsaved edits travel with it, then
 * points focus at the target.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableIntState
import com.android.studio.ml.journeys.view.JourneysEditorViewListener

internal class MoveActionDown(private val listener: JourneysEditorViewListener, private val textState: TextFieldState, private val itemIndex: Int, private val focusIndex: MutableIntState) :
  () -> Unit {
  override fun invoke() {
    // For item 1, this moves it from 1 to 2.
    listener.moveAction(textState.text.toString(), itemIndex, itemIndex + 1)
    // Focus follows the moved item rather than staying at the old position.
    focusIndex.intValue = itemIndex + 1
  }
}
