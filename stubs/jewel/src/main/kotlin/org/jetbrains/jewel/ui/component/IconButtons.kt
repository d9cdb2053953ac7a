// Stand-in for Jewel's icon buttons: IconButton, IconActionButton (an icon with a tooltip), ToggleableIconButton
// and ActionButton, drawn in the icon button style's colours for their states.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.semantics.Role
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.painter.PainterHint
import org.jetbrains.jewel.ui.theme.iconButtonStyle

@Composable
fun IconButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  focusable: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable BoxScope.(IconButtonState) -> Unit,
) = IconButtonBox(onClick, modifier, enabled, focusable, selected = false, style, interactionSource, content)

@Composable
fun ToggleableIconButton(
  checked: Boolean,
  onCheckedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  focusable: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable BoxScope.(IconButtonState) -> Unit,
) = IconButtonBox({ onCheckedChange(!checked) }, modifier, enabled, focusable, selected = checked, style, interactionSource, content)

@Composable
fun ActionButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  focusable: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable () -> Unit,
) = IconButtonBox(onClick, modifier, enabled, focusable, selected = false, style, interactionSource) { content() }

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun IconActionButton(
  key: IconKey,
  contentDescription: String?,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  focusable: Boolean = true,
  iconClass: Class<*> = key.iconClass,
  colorFilter: ColorFilter? = null,
  painterHint: PainterHint? = null,
  iconSize: PainterHint? = null,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  tooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(),
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  tooltip: (@Composable () -> Unit)? = null,
) {
  val button = @Composable {
    IconButton(onClick, modifier, enabled, focusable, style, interactionSource) {
      // Only one hint reaches Icon: painterHint when set, iconSize otherwise, so giving both drops
      // iconSize; Jewel's IconActionButton passes any number of vararg hints.
      Icon(key, contentDescription, iconClass = iconClass, colorFilter = colorFilter, hint = painterHint ?: iconSize)
    }
  }
  // With no tooltip, a non-null contentDescription is shown as the tooltip text; in Jewel only the
  // overload that takes a tooltip wraps the button in one.
  val tip: (@Composable () -> Unit)? = tooltip ?: contentDescription?.let { { Text(it) } }
  if (tip != null) Tooltip(tooltip = tip, tooltipPlacement = tooltipPlacement, content = button) else button()
}

@Composable
private fun IconButtonBox(
  onClick: () -> Unit,
  modifier: Modifier,
  enabled: Boolean,
  focusable: Boolean,
  selected: Boolean,
  style: IconButtonStyle,
  interactionSource: MutableInteractionSource,
  content: @Composable BoxScope.(IconButtonState) -> Unit,
) {
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  val focused by interactionSource.collectIsFocusedAsState()
  val state = IconButtonState.of(enabled, focused, pressed, hovered, selected)
  val c = style.colors
  val background = when {
    !enabled -> c.backgroundDisabled
    pressed -> c.backgroundPressed
    hovered -> c.backgroundHovered
    selected -> c.backgroundSelected
    focused -> c.backgroundFocused
    else -> c.background
  }
  val border = when {
    !enabled -> c.borderDisabled
    pressed -> c.borderPressed
    hovered -> c.borderHovered
    selected -> c.borderSelected
    focused -> c.borderFocused
    else -> c.border
  }
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Box(
    modifier
      .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
      .then(if (focusable) Modifier.focusable(enabled, interactionSource) else Modifier)
      .defaultMinSize(style.metrics.minSize.width, style.metrics.minSize.height)
      .background(background, shape)
      .border(style.metrics.borderWidth, border, shape)
      .padding(style.metrics.padding),
    contentAlignment = Alignment.Center,
  ) {
    content(state)
  }
}
