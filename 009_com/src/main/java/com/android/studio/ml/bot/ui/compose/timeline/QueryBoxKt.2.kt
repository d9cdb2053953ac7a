package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.delete
import androidx.compose.foundation.text.input.edit
import androidx.compose.foundation.text.input.insert
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextLayoutResult
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.intellij.openapi.diagnostic.Logger

private val logger = Logger.getInstance("com.android.studio.ml.bot.ui.compose.timeline.QueryBox")

private fun Modifier.handleChangesDrawerHotKeys(
  changesDrawerState: AgentChangesDrawerState?
): Modifier {
  // A null drawer state passes every key through, so these shortcuts are active only while a
  // changes drawer exists.
  return onPreviewKeyEvent {
    if (changesDrawerState == null) {
      return@onPreviewKeyEvent false
    }

    // Ctrl+Shift+Enter accepts every pending change; consuming it keeps the Enter handlers below
    // from submitting or inserting a newline.
    if (
      it.type == KeyEventType.KeyDown &&
        (it.key == Key.Enter || it.key == Key.NumPadEnter) &&
        it.isShiftPressed &&
        it.isCtrlPressed
    ) {
      changesDrawerState.acceptAllChanges()
      return@onPreviewKeyEvent true
    }

    if (
      it.type == KeyEventType.KeyDown &&
        (it.key == Key.Z || it.key == Key.NumPadEnter) &&
        it.isShiftPressed &&
        it.isCtrlPressed
    ) {
      changesDrawerState.rollbackAllChanges()
      return@onPreviewKeyEvent true
    }

    return@onPreviewKeyEvent false
  }
}

private fun Modifier.handleCompletionPopupHotKeys(
  textLayoutResult: TextLayoutResult?,
  queryBoxController: QueryBoxController,
  popupController: CompletionPopupController,
): Modifier {
  return onPreviewKeyEvent {
    // Keys are intercepted only when a layout exists and a completion is selected; otherwise they
    // fall through to the history and basic handlers.
    if (textLayoutResult == null) {
      return@onPreviewKeyEvent false
    }

    if (popupController.selectedCompletion == null) {
      return@onPreviewKeyEvent false
    }

    if (it.type != KeyEventType.KeyDown) {
      return@onPreviewKeyEvent false
    }

    // Tab and Enter accept the selected completion instead of moving focus or submitting.
    when (it.key) {
      (Key.Tab),
      (Key.Enter),
      (Key.NumPadEnter) -> {
        queryBoxController.onCompletionAccepted(textLayoutResult)
        return@onPreviewKeyEvent true
      }
      (Key.DirectionUp) -> {
        popupController.onSelectionMovedUp()
        return@onPreviewKeyEvent true
      }
      (Key.DirectionDown) -> {
        popupController.onSelectionMovedDown()
        return@onPreviewKeyEvent true
      }
      (Key.Escape) -> {
        popupController.reset()
        return@onPreviewKeyEvent true
      }
      else -> {
        return@onPreviewKeyEvent false
      }
    }
  }
}

private fun Modifier.handleHistoryPopupKeys(controller: HistoryPopupController): Modifier {
  return onPreviewKeyEvent {
    // A hidden popup leaves every key to the other handlers.
    if (!controller.historyPopupVisible) {
      return@onPreviewKeyEvent false
    }

    if (it.type != KeyEventType.KeyDown) {
      return@onPreviewKeyEvent false
    }

    // Listed keys are consumed, including Enter when nothing is selected.
    when (it.key) {
      Key.DirectionUp -> controller.onSelectionMovedUp()
      Key.DirectionDown -> controller.onSelectionMovedDown()
      Key.MoveHome -> controller.onIndexSelected(0)
      Key.MoveEnd -> controller.onIndexSelected(controller.selectableItems.size - 1)
      Key.Enter ->
        controller.selectedItem?.let { controller.onItemChosen(it) }
      Key.Escape -> controller.onDismiss()
      else -> {
        controller.onDismiss()
        return@onPreviewKeyEvent false
      }
    }

    return@onPreviewKeyEvent true
  }
}

private fun Modifier.handleBasicHotkeys(
  queryFieldState: TextFieldState,
  focusManager: FocusManager,
  onSubmitHotKeyPressed: (() -> Unit)?,
  onStopHotKeyPressed: (() -> Unit)?,
): Modifier {
  // Only KeyDown events act, and returning true stops the event before the text field sees it.
  return onPreviewKeyEvent { event ->
    val isEnterAction = event.key == Key.Enter && event.type == KeyEventType.KeyDown
    val isTabAction = event.key == Key.Tab && event.type == KeyEventType.KeyDown
    val isEscAction = event.key == Key.Escape && event.type == KeyEventType.KeyDown

    when {
      // Shift + Enter inserts newline
      event.isShiftPressed && isEnterAction -> {
        // Replaces any selection with the newline. For "abcd" with 1..3 selected, the delete
        // leaves "ad" and the insert at 1 gives "a\nd".
        queryFieldState.edit {
          if (!selection.collapsed) {
            delete(selection.start, selection.end)
          }
          insert(selection.min, "\n")
        }
        true
      }

      // Enter submits the text field
      isEnterAction && onSubmitHotKeyPressed != null -> {
        onSubmitHotKeyPressed()
        true
      }

      // Esc triggers the stop callback
      isEscAction && onStopHotKeyPressed != null -> {
        onStopHotKeyPressed()
        true
      }

      // Tab moves focus to the next element
      isTabAction && !event.isShiftPressed -> {
        val success = focusManager.moveFocus(FocusDirection.Next)
        if (!success) {
          logger.info("Unable to move focus from query box text area")
        }
        // Consumed even when focus cannot move, so no tab character is typed. Shift+Tab is left to
        // default handling.
        true
      }

      else -> {
        false
      }
    }
  }
}
