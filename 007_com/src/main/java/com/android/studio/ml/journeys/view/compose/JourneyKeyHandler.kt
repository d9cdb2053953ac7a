/*
 * Turns three shortcuts on a focused journey card into list edits. Backspace on an empty card
 * deletes it, shift-delete deletes it whatever its text, and shift-enter inserts a new action
 * below it. A deletion removes the card's entry from the local height and focus-requester lists
 * before telling the listener, so those lists stay in step with the action list. Returning true
 * consumes the event.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.studio.ml.journeys.view.SimpleKeyMap

internal class JourneyKeyHandler(
  private val backspaceKey: SimpleKeyMap.Shortcut,
  private val textState: TextFieldState,
  private val cardHeights: SnapshotStateList<Int>,
  private val itemIndex: Int,
  private val focusRequesterList: SnapshotStateList<FocusRequester>,
  private val listener: JourneysEditorViewListener,
  private val shiftDeleteKey: SimpleKeyMap.Shortcut,
  private val shiftEnterKey: SimpleKeyMap.Shortcut,
  private val hasFocusState: MutableState<Boolean>,
  private val focusIndexState: MutableIntState,
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    if (hasFocusState.value && event.type == KeyEventType.KeyDown) {
      val consumed =
        when {
          backspaceKey.isKeyDown(event) -> {
            // Backspace deletes only when the text is empty; otherwise false lets the text field
            // handle the key as usual.
            if (textState.text.isEmpty()) {
              cardHeights.removeAt(itemIndex)
              focusRequesterList.removeAt(itemIndex)
              listener.removeAction(itemIndex)
              // Focus moves to the previous card, and deleting card 0 leaves focusIndexState
              // unchanged.
              if (itemIndex > 0) {
                focusIndexState.intValue = itemIndex - 1
              }
              true
            } else {
              false
            }
          }
          shiftDeleteKey.isKeyDown(event) -> {
            cardHeights.removeAt(itemIndex)
            focusRequesterList.removeAt(itemIndex)
            listener.removeAction(itemIndex)
            true
          }
          shiftEnterKey.isKeyDown(event) -> {
            listener.addNewActionAt(itemIndex + 1)
            // Focus moves to the newly inserted card.
            focusIndexState.intValue = itemIndex + 1
            true
          }
          else -> {
            false
          }
        }
      return consumed
    }
    // Key-up events and unfocused cards pass through unconsumed.
    return false
  }
}
