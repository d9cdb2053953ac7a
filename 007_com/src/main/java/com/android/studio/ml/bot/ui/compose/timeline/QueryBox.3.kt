package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.delete
import androidx.compose.foundation.text.input.insert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

private val logger = Logger.getInstance("QueryBox")

/**
 * Keydown handler for the auto-completion popup. Only active while a completion is selected and a
 * text layout is available.
 *
 * @param textLayoutResult Current layout of the query text field.
 * @param queryBoxController Controller that applies an accepted completion.
 * @param popupController Controller managing the completion popup.
 */
private fun Modifier.handleCompletionPopupHotKeys(
  textLayoutResult: TextLayoutResult?,
  queryBoxController: QueryBoxController,
  popupController: CompletionPopupController,
): Modifier =
  onPreviewKeyEvent { keyEvent ->
    if (textLayoutResult == null) return@onPreviewKeyEvent false
    // Without a selected completion, Tab and Enter are not consumed here, so they fall through to
    // the basic hotkeys and submit the query or move focus instead.
    if (popupController.selectedCompletion == null) return@onPreviewKeyEvent false
    // Only key-down is handled, so key-up and repeat-free release events always pass through
    // unconsumed.
    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when (keyEvent.key) {
      Key.Tab,
      Key.Enter,
      Key.NumPadEnter -> {
        // Returning true consumes the key, so an accepting Enter never also submits the query.
        queryBoxController.onCompletionAccepted(textLayoutResult)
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

/**
 * Keydown handler for the history popup. Any key it does not handle closes the popup and is passed
 * on.
 *
 * @param controller Controller managing history popup.
 */
private fun Modifier.handleHistoryPopupKeys(
  controller: HistoryPopupController
): Modifier =
  onPreviewKeyEvent { keyEvent ->
    if (!controller.historyPopupVisible) return@onPreviewKeyEvent false
    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when (keyEvent.key) {
      Key.DirectionUp -> controller.onSelectionMovedUp()
      Key.DirectionDown -> controller.onSelectionMovedDown()
      Key.MoveHome -> controller.onIndexSelected(0)
      Key.MoveEnd ->
        controller.onIndexSelected(controller.selectableItems.size - 1)
      Key.Enter ->
        controller.selectedItem?.let {
          controller.onItemChosen(
            it as SelectableListController.Item
          )
        }
      Key.Escape -> controller.onDismiss()
      else -> {
        controller.onDismiss()
        return@onPreviewKeyEvent false
      }
    }
    // Every key matched above is consumed, including Enter when no item is selected.
    true
  }

/**
 * Shift+Enter inserts a line break, Enter submits the query and Tab moves focus out of the text
 * area.
 */
private fun Modifier.handleBasicHotkeys(
  queryFieldState: TextFieldState,
  focusManager: FocusManager,
  onSubmitClick: (() -> Unit)?,
): Modifier =
  onPreviewKeyEvent { event ->
    val isEnter = event.key == Key.Enter && event.type == KeyEventType.KeyDown
    val isTab = event.key == Key.Tab && event.type == KeyEventType.KeyDown
    when {
      event.isShiftPressed && isEnter -> {
        queryFieldState.edit {
          // A non-empty selection is replaced by the line break; for "abcd" with 1..3 selected,
          // "bc" is removed and the result is "a\nd".
          if (!selection.collapsed) {
            delete(selection.start, selection.end)
          }
          // After the delete, the selection is collapsed at its old start, so min is the insertion
          // point.
          insert(selection.min, "\n")
        }
        true
      }
      // With no submit callback, plain Enter is not consumed and keeps the field's default
      // handling.
      isEnter && onSubmitClick != null -> {
        onSubmitClick()
        true
      }
      // Shift+Tab is left unconsumed so default backward focus handling still applies.
      isTab && !event.isShiftPressed -> {
        val didAdvanceFocus: Boolean = focusManager.moveFocus(FocusDirection.Next)
        if (!didAdvanceFocus) {
          logger.info("Unable to move focus from query box text area")
        }
        // Tab is consumed even when focus could not move, so it never reaches the text field.
        true
      }
      else -> false
    }
  }

@Composable
private fun rememberBorderlessTextAreaStyle(): TextAreaStyle {
  val baseStyle: TextAreaStyle = JewelTheme.textAreaStyle
  // Keyed on the theme style, so a theme change rebuilds the derived style.
  return remember(baseStyle) {
    // Keeps the theme colors and border width but drops padding, corner rounding and minimum size.
    TextAreaStyle(
      baseStyle.colors,
      TextAreaMetrics(
        borderWidth = baseStyle.metrics.borderWidth,
        contentPadding = PaddingValues(0.dp),
        cornerSize = CornerSize(0f),
        minSize = DpSize.Zero,
      ),
    )
  }
}

@Composable
private fun rememberStopButtonStyle(): ButtonStyle {
  val baseStyle: ButtonStyle = JewelTheme.outlinedButtonStyle
  val backgroundColor = StudioBotComposeUi.Timeline.QueryBox.StopButton.background
  val backgroundHoveredColor = StudioBotComposeUi.Timeline.QueryBox.StopButton.backgroundHovered
  val borderColor = StudioBotComposeUi.Timeline.QueryBox.StopButton.border
  // Rebuilt whenever the base style or any of the three stop-button colors changes.
  return remember(baseStyle, backgroundColor, backgroundHoveredColor, borderColor) {
    ButtonStyle(
      colors =
        ButtonColors(
          background = SolidColor(backgroundColor),
          backgroundDisabled = baseStyle.colors.borderDisabled,
          backgroundFocused = SolidColor(backgroundHoveredColor),
          backgroundPressed = SolidColor(backgroundHoveredColor),
          backgroundHovered = SolidColor(backgroundHoveredColor),
          content = baseStyle.colors.content,
          contentDisabled = baseStyle.colors.contentDisabled,
          contentFocused = baseStyle.colors.contentFocused,
          contentPressed = baseStyle.colors.contentPressed,
          contentHovered = baseStyle.colors.contentHovered,
          border = SolidColor(borderColor),
          borderDisabled = baseStyle.colors.borderDisabled,
          borderFocused = SolidColor(borderColor),
          borderPressed = SolidColor(borderColor),
          borderHovered = SolidColor(borderColor),
        ),
      metrics =
        ButtonMetrics(
          cornerSize = baseStyle.metrics.cornerSize,
          padding = baseStyle.metrics.padding,
          minSize = baseStyle.metrics.minSize.copy(width = 40.dp),
          borderWidth = baseStyle.metrics.borderWidth,
          focusOutlineExpand = baseStyle.metrics.focusOutlineExpand,
        ),
      focusOutlineAlignment = baseStyle.focusOutlineAlignment,
    )
  }
}

@Composable
private fun rememberSendButtonStyle(): ButtonStyle {
  val baseStyle: ButtonStyle = JewelTheme.defaultButtonStyle
  return remember(baseStyle) {
    ButtonStyle(
      colors = baseStyle.colors,
      metrics =
        ButtonMetrics(
          cornerSize = baseStyle.metrics.cornerSize,
          padding = baseStyle.metrics.padding,
          minSize = baseStyle.metrics.minSize.copy(width = 40.dp),
          borderWidth = baseStyle.metrics.borderWidth,
          focusOutlineExpand = baseStyle.metrics.focusOutlineExpand,
        ),
      focusOutlineAlignment = baseStyle.focusOutlineAlignment,
    )
  }
}
