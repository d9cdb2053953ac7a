// Stand-in for Jewel's Tooltip: shows the tooltip content in a small bordered box while the pointer rests on
// the content (Compose foundation's TooltipArea).
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(
  tooltip: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  tooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(),
  content: @Composable () -> Unit,
) {
  if (!enabled) {
    Box(modifier) { content() }
    return
  }
  val shape = RoundedCornerShape(4.dp)
  // The show delay is a fixed 500 ms and the colours come from the global colours, whereas Jewel's
  // Tooltip takes both from its TooltipStyle.
  TooltipArea(
    tooltip = {
      Box(
        Modifier.background(JewelTheme.globalColors.panelBackground, shape)
          .border(1.dp, JewelTheme.globalColors.borders.normal, shape)
          .padding(horizontal = 8.dp, vertical = 4.dp)
      ) { tooltip() }
    },
    modifier = modifier,
    delayMillis = 500,
    tooltipPlacement = tooltipPlacement,
    content = content,
  )
}
