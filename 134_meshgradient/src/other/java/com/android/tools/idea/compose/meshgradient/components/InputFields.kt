package com.android.tools.idea.compose.meshgradient.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.android.tools.idea.compose.meshgradient.formatFloat
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * A small visual label with rounded corners displaying a parameter name.
 */
@Composable
fun ParameterSwatch(text: String, modifier: Modifier = Modifier) {
  val colorScheme = JewelTheme.globalColors.text

  Box(modifier = modifier.clip(RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
    Text(text = text, color = colorScheme.info)
  }
}

/**
 * A tiny input field for whole-number dimensions.
 *
 * It accepts whole numbers, clamped to the optional [min] and [max] bounds.
 *
 * It processes edits only on pre-defined triggers, such as focus loss, press on the ENTER/TAB keys
 * or shift+TAB key combination. Uses ESC key to discard the edits and restore the original value.
 */
@Composable
fun DimensionInputField(
  value: Int,
  modifier: Modifier = Modifier,
  min: Int? = null,
  max: Int? = null,
  enabled: Boolean = true,
  paramName: String,
  onUpdate: (Int) -> Unit,
) {
  val focusManager = LocalFocusManager.current
  // Keyed on value, so a new value from the parent discards any unsaved edit and rebuilds the
  // state. That also restarts the digit filter below for the new state.
  val textFieldState = remember(value) { TextFieldState(value.toString()) }

  // Launch an effect that filters out non-digit characters from user input
  // in real time. The 'collectLatest' operator cancels any ongoing processing
  // if new input arrives while the previous one is still being handled.
  LaunchedEffect(textFieldState) {
    snapshotFlow { textFieldState.text }
      .collectLatest { input ->
        val cleanedInput = input.filter { it.isDigit() }
        // Only rewrites when something was removed. The rewrite changes the text and re-emits, and
        // the next pass finds nothing to strip, so the loop ends. A minus sign counts as a
        // non-digit, so the text is only ever digits or empty.
        if (cleanedInput.length != input.length) {
          textFieldState.edit { replace(0, length, cleanedInput) }
        }
      }
  }

  val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
  val onDone = KeyboardActionHandler {
    validateDimensionInput(textFieldState, min, max, value, onUpdate)
    focusManager.clearFocus()
  }

  val onFocusChanged = { focusState: FocusState ->
    if (!focusState.isFocused) {
      validateDimensionInput(textFieldState, min, max, value, onUpdate)
    }
    Unit
  }

  val onKeyEvent = { keyEvent: KeyEvent ->
    val isDownEvent = keyEvent.type == KeyEventType.KeyDown
    when {
      // Key-up and other event types return false so they pass on unhandled.
      !isDownEvent -> false
      keyEvent.key == Key.Escape -> {
        // The text is restored before focus is cleared. The focus-loss validation then sees the
        // original value, so onUpdate is not called.
        resetDimensionInput(textFieldState, value)
        focusManager.clearFocus()
        // Consumes Escape so it does not reach other handlers.
        true
      }
      keyEvent.key == Key.Tab -> {
        validateDimensionInput(textFieldState, min, max, value, onUpdate)
        // Returns false so Tab (and Shift+Tab) still moves focus after the edit is committed.
        false
      }
      else -> false
    }
  }

  TextField(
    state = textFieldState,
    modifier = modifier.onFocusChanged(onFocusChanged).onKeyEvent(onKeyEvent),
    enabled = enabled,
    keyboardOptions = keyboardOptions,
    onKeyboardAction = onDone,
    startComponent = {
      ParameterSwatch(text = paramName, modifier = Modifier.height(16.dp).padding(end = 6.dp))
    },
  )
}

/**
 * An input field for float values.
 *
 * It accepts finite positive and negative float numbers.
 *
 * It processes edits only on pre-defined triggers, such as focus loss, press on the ENTER/TAB keys
 * or shift+TAB key combination. Uses ESC key to discard the edits and restore the original value.
 */
@Composable
fun FloatInputField(
  value: Float,
  modifier: Modifier = Modifier,
  min: Float? = null,
  max: Float? = null,
  enabled: Boolean = true,
  paramName: String,
  onUpdate: (Float) -> Unit,
) {
  val focusManager = LocalFocusManager.current
  val textFieldState = remember(value) { TextFieldState(formatFloat(value)) }

  val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
  val onDone = KeyboardActionHandler {
    validateFloatInput(textFieldState, min, max, value, onUpdate)
    focusManager.clearFocus()
  }

  val onFocusChanged = { focusState: FocusState ->
    if (!focusState.isFocused) {
      validateFloatInput(textFieldState, min, max, value, onUpdate)
    }
    Unit
  }

  val onKeyEvent = { keyEvent: KeyEvent ->
    val isDownEvent = keyEvent.type == KeyEventType.KeyDown
    when {
      !isDownEvent -> false
      keyEvent.key == Key.Escape -> {
        resetFloatInput(textFieldState, value)
        focusManager.clearFocus()
        true
      }
      keyEvent.key == Key.Tab -> {
        validateFloatInput(textFieldState, min, max, value, onUpdate)
        false
      }
      else -> false
    }
  }

  TextField(
    state = textFieldState,
    modifier = modifier.onFocusChanged(onFocusChanged).onKeyEvent(onKeyEvent),
    enabled = enabled,
    keyboardOptions = keyboardOptions,
    onKeyboardAction = onDone,
    startComponent = {
      ParameterSwatch(text = paramName, modifier = Modifier.height(16.dp).padding(end = 6.dp))
    },
  )
}

private fun resetDimensionInput(textFieldState: TextFieldState, value: Int) {
  textFieldState.edit { replace(0, length, value.toString()) }
}

private fun validateDimensionInput(
  textFieldState: TextFieldState,
  min: Int?,
  max: Int?,
  value: Int,
  onUpdate: (Int) -> Unit,
) {
  // An empty field, or a digit string too large for Int such as "99999999999", gives null and
  // restores the last value.
  val parsedInput = textFieldState.text.toString().toIntOrNull()
  if (parsedInput == null) {
    resetDimensionInput(textFieldState, value)
    return
  }

  val clampedInput =
    when {
      // coerceIn throws if min is greater than max, so callers must keep min <= max.
      min != null && max != null -> parsedInput.coerceIn(min, max)
      min != null -> parsedInput.coerceAtLeast(min)
      max != null -> parsedInput.coerceAtMost(max)
      else -> parsedInput
    }

  // onUpdate fires only for a real change, so re-entering the current value is silent.
  if (clampedInput != value) {
    onUpdate(clampedInput)
  }

  // update the text field state after new value was provided by the parent hoisted state
  if (textFieldState.text.toString() != clampedInput.toString()) {
    // Normalises the shown text. For example, "007" becomes "7", and "500" with max 100 becomes
    // "100".
    textFieldState.edit { replace(0, length, clampedInput.toString()) }
  }
}

private fun resetFloatInput(textFieldState: TextFieldState, value: Float) {
  textFieldState.edit { replace(0, length, formatFloat(value)) }
}

private fun validateFloatInput(
  textFieldState: TextFieldState,
  min: Float?,
  max: Float?,
  value: Float,
  onUpdate: (Float) -> Unit,
) {
  // toFloatOrNull accepts "NaN" and "Infinity", and "1e40" overflows to Infinity. Those parse but
  // are rejected by the finite check.
  val parsedInput = textFieldState.text.toString().toFloatOrNull()
  // whenever user enters a non-finite number, we reset to the last valid state
  if (parsedInput == null || !parsedInput.isFinite()) {
    resetFloatInput(textFieldState, value)
    return
  }

  val clampedInput =
    when {
      min != null && max != null -> parsedInput.coerceIn(min, max)
      min != null -> parsedInput.coerceAtLeast(min)
      max != null -> parsedInput.coerceAtMost(max)
      else -> parsedInput
    }

  if (clampedInput != value) {
    onUpdate(clampedInput)
  }

  // update the text field state after new value was provided by the parent hoisted state
  val clampedInputText = formatFloat(clampedInput)
  // Comparing with formatFloat output keeps the field in the same format as the initial text, even
  // when the number itself is unchanged.
  if (textFieldState.text.toString() != clampedInputText) {
    textFieldState.edit { replace(0, length, clampedInputText) }
  }
}
