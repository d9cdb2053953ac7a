// Stand-in for Jewel's Link: clickable text in the link colour, underlined while hovered.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.component.styling.LinkUnderlineBehavior
import org.jetbrains.jewel.ui.theme.linkStyle

@Composable
fun Link(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  overflow: TextOverflow = TextOverflow.Clip,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  style: LinkStyle = JewelTheme.linkStyle,
) {
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  // The stub keeps no visited state and picks only the disabled, pressed, hovered and normal
  // colours, whereas Jewel's Link also shows its focused and visited colours.
  val color = when {
    !enabled -> style.colors.contentDisabled
    pressed -> style.colors.contentPressed
    hovered -> style.colors.contentHovered
    else -> style.colors.content
  }
  val underline = enabled && (style.underlineBehavior == LinkUnderlineBehavior.ShowAlways || hovered)
  BasicText(
    text = text,
    modifier = modifier
      .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
      .pointerHoverIcon(PointerIcon.Hand),
    style = textStyle.merge(TextStyle(color = color, textDecoration = if (underline) TextDecoration.Underline else null)),
    overflow = overflow,
    maxLines = if (overflow == TextOverflow.Ellipsis) 1 else Int.MAX_VALUE,
  )
}

/** The form whose text style is given as `style` (the link colours are the theme's). */
@Composable
fun Link(
  text: String,
  onClick: () -> Unit,
  style: TextStyle,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  overflow: TextOverflow = TextOverflow.Clip,
) = Link(text, onClick, modifier, enabled, textStyle = style, overflow = overflow)
