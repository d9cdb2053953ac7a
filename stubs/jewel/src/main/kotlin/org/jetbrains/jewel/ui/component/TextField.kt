// Stand-in for Jewel's TextField: a one-line editable field over a TextFieldState, bordered in the text
// field style, with a placeholder and leading/trailing parts.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.TextFieldStyle
import org.jetbrains.jewel.ui.theme.textFieldStyle

@Composable
fun TextField(
  state: TextFieldState,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  style: TextFieldStyle = JewelTheme.textFieldStyle,
  keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
  onKeyboardAction: KeyboardActionHandler? = null,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  placeholder: (@Composable () -> Unit)? = null,
  leadingIcon: (@Composable () -> Unit)? = null,
  startComponent: (@Composable () -> Unit)? = leadingIcon,
  trailingIcon: (@Composable () -> Unit)? = null,
) {
  val focused by interactionSource.collectIsFocusedAsState()
  val c = style.colors
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  val content = if (enabled) c.content else c.contentDisabled
  // Only background, backgroundDisabled, border, borderFocused and caret are read here, so
  // hovered, pressed and disabled caret colours go unused, whereas Jewel's TextField picks each
  // colour by the field's current state.
  BasicTextField(
    state = state,
    modifier = modifier.defaultMinSize(style.metrics.minSize.width, style.metrics.minSize.height),
    enabled = enabled,
    readOnly = readOnly,
    textStyle = textStyle.merge(TextStyle(color = content)),
    keyboardOptions = keyboardOptions,
    onKeyboardAction = onKeyboardAction,
    lineLimits = TextFieldLineLimits.SingleLine,
    interactionSource = interactionSource,
    cursorBrush = SolidColor(c.caret),
    decorator = { innerField ->
      Row(
        Modifier.background(if (enabled) c.background else c.backgroundDisabled, shape)
          .border(style.metrics.borderWidth, if (focused) c.borderFocused else c.border, shape)
          .padding(style.metrics.contentPadding),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        startComponent?.invoke()
        Box(Modifier.weight(1f)) {
          // The placeholder is drawn in the inherited content colour, not the style's placeholder
          // colour that Jewel's TextField gives it.
          if (state.text.isEmpty() && placeholder != null) placeholder()
          innerField()
        }
        trailingIcon?.invoke()
      }
    },
  )
}
