// Stand-in for Jewel's button drawing shared by DefaultButton and OutlinedButton: a clickable rounded box in the
// button style's colours, following its hovered, pressed and disabled states.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

@Composable
internal fun StyledButton(
  onClick: () -> Unit,
  modifier: Modifier,
  enabled: Boolean,
  interactionSource: MutableInteractionSource,
  style: ButtonStyle,
  content: @Composable RowScope.() -> Unit,
) {
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  val focused by interactionSource.collectIsFocusedAsState()
  val c = style.colors
  val background = when {
    !enabled -> c.backgroundDisabled
    pressed -> c.backgroundPressed
    hovered -> c.backgroundHovered
    focused -> c.backgroundFocused
    else -> c.background
  }
  val border = when {
    !enabled -> c.borderDisabled
    pressed -> c.borderPressed
    hovered -> c.borderHovered
    focused -> c.borderFocused
    else -> c.border
  }
  val contentColor = when {
    !enabled -> c.contentDisabled
    pressed -> c.contentPressed
    hovered -> c.contentHovered
    focused -> c.contentFocused
    else -> c.content
  }
  // Focus only changes the colours chosen above and no outline is drawn, whereas Jewel's buttons
  // also draw a focus-coloured outline around the focused button.
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Row(
    modifier
      .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
      .defaultMinSize(style.metrics.minSize.width, style.metrics.minSize.height)
      .background(background, shape)
      .border(style.metrics.borderWidth, border, shape)
      .padding(style.metrics.padding),
    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
  }
}
