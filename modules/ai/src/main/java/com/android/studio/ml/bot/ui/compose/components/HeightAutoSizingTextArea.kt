/*
 * The field is built on BasicTextField with MultiLine limits and no line cap, so its height
 * follows the text. Height bounds in the modifier stop its growth, and the caller's ScrollState
 * scrolls the overflow. The style supplies the text colour, the caret colour and the padding.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle

/**
 * A multi-line text area as tall as its text, within the heights its modifier allows (beyond them it scrolls with
 * [verticalScroll]). [placeholder] shows while the text is empty.
 */
@Composable
fun HeightAutoSizingTextArea(
  state: TextFieldState,
  style: TextAreaStyle,
  verticalScroll: ScrollState,
  modifier: Modifier = Modifier,
  placeholder: (@Composable () -> Unit)? = null,
  onTextLayout: (Density.(getResult: () -> TextLayoutResult?) -> Unit)? = null,
  enabled: Boolean = true,
) {
  // Only the colour comes from the area style; every other text property comes from the theme's
  // default text style.
  val textStyle = JewelTheme.defaultTextStyle.copy(color = style.colors.content)
  // Passing the caller's ScrollState lets the caller read or drive the scroll position of this
  // field.
  BasicTextField(
    state = state,
    modifier = modifier,
    enabled = enabled,
    textStyle = textStyle,
    lineLimits = TextFieldLineLimits.MultiLine(),
    onTextLayout = onTextLayout,
    cursorBrush = SolidColor(style.colors.caret),
    scrollState = verticalScroll,
    decorator = { innerTextField ->
      Box(Modifier.padding(style.metrics.contentPadding)) {
        // The placeholder is placed first, so the text field and its caret stack on top of it in
        // the same padded Box. It vanishes with the first typed character.
        if (state.text.isEmpty() && placeholder != null) placeholder()
        innerTextField()
      }
    },
  )
}
