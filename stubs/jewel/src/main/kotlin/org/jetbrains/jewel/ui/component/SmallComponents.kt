// Stand-in for Jewel's small components: Chip, Badge, GroupHeader, SimpleListItem and Slider.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.styling.BadgeStyle
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

@Composable
fun Chip(modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit = {}, content: @Composable RowScope.() -> Unit) {
  val shape = RoundedCornerShape(12.dp)
  // This stub never attaches onClick to the row, so clicking the chip does nothing, unlike Jewel's
  // Chip, which calls onClick when clicked.
  Row(
    modifier.border(1.dp, JewelTheme.globalColors.borders.normal, shape).padding(horizontal = 8.dp, vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    val color = if (enabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled
    CompositionLocalProvider(LocalContentColor provides color) { content() }
  }
}

@Composable
fun Badge(
  style: BadgeStyle,
  modifier: Modifier = Modifier,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  content: @Composable () -> Unit,
) {
  Box(modifier.background(style.background, RoundedCornerShape(4.dp))) {
    CompositionLocalProvider(LocalContentColor provides style.content) { content() }
  }
}

@Composable
fun GroupHeader(text: String, modifier: Modifier = Modifier) {
  Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    Text(text, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.width(8.dp))
    Divider(Orientation.Horizontal, Modifier.weight(1f))
  }
}

@Composable
fun SimpleListItem(selected: Boolean, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
  val colors = JewelTheme.simpleListItemStyle.colors
  Row(
    modifier.background(if (selected) colors.backgroundSelectedActive else colors.background, RoundedCornerShape(4.dp))
      .padding(horizontal = 8.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CompositionLocalProvider(LocalContentColor provides if (selected) colors.contentSelectedActive else colors.content) { content() }
  }
}

@Composable
fun Slider(
  value: Float,
  onValueChange: (Float) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
  onValueChangeFinished: (() -> Unit)? = null,
) {
  val span = valueRange.endInclusive - valueRange.start
  fun valueAt(x: Float, width: Int) = valueRange.start + (x / width.coerceAtLeast(1)).coerceIn(0f, 1f) * span
  Canvas(
    modifier.fillMaxWidth().height(20.dp)
      .pointerInput(enabled, valueRange) {
        if (enabled) detectTapGestures { onValueChange(valueAt(it.x, size.width)); onValueChangeFinished?.invoke() }
      }
      .pointerInput(enabled, valueRange) {
        if (enabled) detectDragGestures(onDragEnd = { onValueChangeFinished?.invoke() }) { change, _ ->
          onValueChange(valueAt(change.position.x, size.width))
        }
      }
  ) {
    val y = size.height / 2
    val fraction = if (span == 0f) 0f else ((value - valueRange.start) / span).coerceIn(0f, 1f)
    // Track and thumb colours here are fixed constants and ignore the theme, whereas Jewel's
    // Slider takes them from its SliderStyle.
    drawLine(Color(0xFFC9CCD6), Offset(0f, y), Offset(size.width, y), strokeWidth = 4f)
    drawLine(Color(0xFF3574F0), Offset(0f, y), Offset(size.width * fraction, y), strokeWidth = 4f)
    drawCircle(if (enabled) Color(0xFF3574F0) else Color(0xFF8C8C8C), radius = size.height / 3, center = Offset(size.width * fraction, y))
  }
}
