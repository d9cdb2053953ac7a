package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.delete
import androidx.compose.foundation.text.input.edit
import androidx.compose.foundation.text.input.insert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpSize
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.intellij.openapi.diagnostic.fileLogger
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

private val logger = fileLogger()

/**
 * Consumes popup keys only while a completion is selected; otherwise every key reaches the other
 * handlers and the text field.
 */
private fun Modifier.handleCompletionPopupHotKeys(
  textLayoutResult: TextLayoutResult?,
  queryBoxController: QueryBoxController,
  popupController: CompletionPopupController,
): Modifier {
  return this.onPreviewKeyEvent {
    // Accepting a completion needs the text layout, so without one no key is consumed.
    val result = textLayoutResult ?: return@onPreviewKeyEvent false
    if (popupController.selectedCompletion == null) {
      return@onPreviewKeyEvent false
    }
    if (it.type != KeyEventType.KeyDown) {
      return@onPreviewKeyEvent false
    }
    when (it.key) {
      Key.Tab,
      Key.Enter,
      Key.NumPadEnter -> {
        queryBoxController.onCompletionAccepted(result)
        true
      }
      Key.DirectionUp -> {
        popupController.onSelectionMovedUp()
        true
      }
      Key.DirectionDown -> {
        popupController.onSelectionMovedDown()
        true
      }
      Key.Escape -> {
        popupController.reset()
        true
      }
      else -> false
    }
  }
}

private fun Modifier.handleHistoryPopupKeys(controller: HistoryPopupController): Modifier {
  return this.onPreviewKeyEvent {
    if (controller.historyPopupVisible) {
      if (it.type != KeyEventType.KeyDown) {
        return@onPreviewKeyEvent false
      }
      when (it.key) {
        Key.DirectionUp -> {
          controller.onSelectionMovedUp()
          return@onPreviewKeyEvent true
        }
        Key.DirectionDown -> {
          controller.onSelectionMovedDown()
          return@onPreviewKeyEvent true
        }
        Key.MoveHome -> {
          controller.onIndexSelected(0)
          return@onPreviewKeyEvent true
        }
        Key.MoveEnd -> {
          controller.onIndexSelected(controller.selectableItems.size - 1)
          return@onPreviewKeyEvent true
        }
        Key.Enter -> {
          // Enter is consumed even with nothing selected, so it never submits while the popup is
          // open.
          controller.selectedItem?.let { controller.onItemChosen(it) }
          return@onPreviewKeyEvent true
        }
        Key.Escape -> {
          controller.onDismiss()
          return@onPreviewKeyEvent true
        }
        else -> {
          // Any other key closes the history popup but stays unconsumed, so the text field still
          // receives it.
          controller.onDismiss()
          return@onPreviewKeyEvent false
        }
      }
    } else {
      false
    }
  }
}

private fun Modifier.handleBasicHotkeys(
    queryFieldState: TextFieldState,
    focusManager: FocusManager,
    onSubmitClick: (() -> Unit)?
): Modifier {
  return this.onPreviewKeyEvent {
    val isEnter = it.key == Key.Enter && it.type == KeyEventType.KeyDown
    val isTab = it.key == Key.Tab && it.type == KeyEventType.KeyDown
    // Checked before plain Enter so that Shift+Enter never submits.
    if (it.isShiftPressed && isEnter) {
      // Shift+Enter replaces the selection with a line break instead of submitting.
      queryFieldState.edit {
        if (!selection.collapsed) {
          delete(selection.start, selection.end)
        }
        // selection.min is the lower bound, so the break lands where the removed text began even
        // for a reversed selection.
        insert(selection.min, "\n")
      }
      true
    } else if (isEnter && onSubmitClick != null) {
      onSubmitClick.invoke()
      true
    } else if (isTab && !it.isShiftPressed) {
      val success = focusManager.moveFocus(FocusDirection.Next)
      if (!success) {
        logger.info("Unable to move focus from query box text area")
      }
      true
    } else {
      false
    }
  }
}

@Composable
private fun rememberBorderlessTextAreaStyle(): TextAreaStyle {
  val baseStyle = JewelTheme.textAreaStyle
  // Keyed on the theme style, so the borderless copy is rebuilt only when that style changes.
  return remember(baseStyle) {
    val colors = baseStyle.colors
    // Keeps the theme's border width but drops padding, corner rounding and minimum size.
    val metrics =
        TextAreaMetrics(
            baseStyle.metrics.borderWidth,
            PaddingValues(0.dp),
            CornerSize(0f),
            DpSize.Zero,
        )
    TextAreaStyle(colors, metrics)
  }
}
