// Stand-in for Jewel's menus and popups: PopupContainer, PopupMenu with its MenuScope (selectable items,
// separators, items), Dropdown, and rememberPopupPositionProviderAtFixedPosition.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.popupContainerStyle

/** Places the popup at [offset] (pixels) from the anchor's top-left, aligned by [alignment]. */
@Composable
fun rememberPopupPositionProviderAtFixedPosition(
  offset: Offset = Offset.Zero,
  alignment: Alignment = Alignment.TopStart,
): PopupPositionProvider {
  return remember(offset, alignment) {
    object : PopupPositionProvider {
      override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val at = IntOffset(offset.x.toInt(), offset.y.toInt())
        val shift = alignment.align(IntSize.Zero, IntSize(-popupContentSize.width, -popupContentSize.height), layoutDirection)
        return anchorBounds.topLeft + at + shift
      }
    }
  }
}

/**
 * The stub ignores windowSize, so a popup near the window's bottom or side edge is not moved or
 * flipped to fit, whereas Jewel's menu placement keeps the popup inside the window.
 */
private fun belowAnchor(alignment: Alignment.Horizontal) = object : PopupPositionProvider {
  override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
    val x = alignment.align(popupContentSize.width, anchorBounds.width, layoutDirection)
    return IntOffset(anchorBounds.left + x, anchorBounds.bottom)
  }
}

@Composable
fun PopupContainer(
  onDismissRequest: () -> Unit,
  horizontalAlignment: Alignment.Horizontal,
  modifier: Modifier = Modifier,
  popupProperties: PopupProperties = PopupProperties(focusable = true),
  popupPositionProvider: PopupPositionProvider = belowAnchor(horizontalAlignment),
  content: @Composable () -> Unit,
) {
  val style = JewelTheme.popupContainerStyle
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Popup(popupPositionProvider, onDismissRequest = onDismissRequest, properties = popupProperties) {
    Box(
      modifier.background(style.colors.background, shape).border(style.metrics.borderWidth, style.colors.border, shape).padding(4.dp)
    ) { content() }
  }
}

/** The form that names its parameters alignment, properties and positionProvider. */
@Composable
fun PopupContainer(
  onDismissRequest: () -> Unit,
  alignment: Alignment.Horizontal,
  properties: PopupProperties,
  positionProvider: PopupPositionProvider,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) = PopupContainer(onDismissRequest, alignment, modifier, properties, positionProvider, content)

/** What a menu's content adds: items, separators. */
class MenuScope internal constructor() {
  internal val entries = mutableListOf<@Composable (close: () -> Unit) -> Unit>()

  fun selectableItem(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
  ) {
    // Rows here respond only to clicks, whereas Jewel's menus can also be moved through with the
    // arrow keys and picked with Enter.
    entries += { close ->
      Row(
        modifier.fillMaxWidth()
          .background(if (selected) Color(0x333574F0) else Color.Transparent, RoundedCornerShape(4.dp))
          .clickable(enabled = enabled) { onClick(); close() }
          .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        if (selected) Icon(AllIconsKeys.Actions.Checked, null)
        content()
      }
    }
  }

}

/** A line between menu items. */
fun MenuScope.separator() {
  entries += { Divider(Orientation.Horizontal, Modifier.padding(vertical = 4.dp)) }
}

/** One selectable item a value; [isSelected] marks the chosen ones. */
fun <T> MenuScope.items(
  items: List<T>,
  isSelected: (T) -> Boolean,
  onItemClick: (T) -> Unit,
  content: @Composable (T) -> Unit,
) {
  // Each row here shows item.toString() ahead of what content draws, whereas Jewel's items shows
  // only what content draws.
  for (item in items) selectableItem(isSelected(item), { onItemClick(item) }) {
    Row { Text(item.toString()); content(item) }
  }
}

@Composable
private fun MenuColumn(scope: MenuScope, close: () -> Unit) {
  Column(Modifier.width(IntrinsicSize.Max)) { for (e in scope.entries) e(close) }
}

@Composable
fun PopupMenu(
  onDismissRequest: (Any?) -> Boolean,
  horizontalAlignment: Alignment.Horizontal,
  modifier: Modifier = Modifier,
  popupProperties: PopupProperties = PopupProperties(focusable = true),
  content: MenuScope.() -> Unit,
) {
  val scope = MenuScope().apply(content)
  // The callback always gets null here and its Boolean result is never read, whereas Jewel passes
  // the input mode that caused the dismissal.
  PopupContainer({ onDismissRequest(null) }, horizontalAlignment, modifier, popupProperties) {
    MenuColumn(scope) { onDismissRequest(null) }
  }
}

@Composable
fun Dropdown(
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  menuContent: MenuScope.() -> Unit,
  content: @Composable BoxScope.() -> Unit,
) {
  var expanded by remember { mutableStateOf(false) }
  val shape = RoundedCornerShape(4.dp)
  Box(
    modifier.clickable(enabled = enabled) { expanded = !expanded }
      .border(1.dp, JewelTheme.globalColors.borders.normal, shape)
      .padding(horizontal = 8.dp, vertical = 4.dp)
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box { content() }
      Icon(AllIconsKeys.General.ChevronDown, null)
    }
    if (expanded) {
      val scope = MenuScope().apply(menuContent)
      PopupContainer({ expanded = false }, Alignment.Start) { MenuColumn(scope) { expanded = false } }
    }
  }
}
