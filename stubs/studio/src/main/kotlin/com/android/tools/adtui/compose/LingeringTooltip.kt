// Stand-in for the IDE's adtui LingeringTooltip: a tooltip that stays while the pointer rests on it (so its links can be
// clicked); the second form is Jewel's plain tooltip.
package com.android.tools.adtui.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Tooltip

@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun LingeringTooltip(
  tooltip: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  tooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(),
  content: @Composable () -> Unit,
) {
  var onContent by remember { mutableStateOf(false) }
  var onTooltip by remember { mutableStateOf(false) }
  var shown by remember { mutableStateOf(false) }
  var cursor by remember { mutableStateOf(Offset.Zero) }
  // Shown once the pointer rests on the content; kept while it is on the content or the tooltip, with a moment to cross.
  LaunchedEffect(onContent || onTooltip) {
    delay(if (onContent || onTooltip) 500L else 300L)
    shown = onContent || onTooltip
  }
  Box(
    modifier.onPointerEvent(PointerEventType.Enter) { onContent = true }
      .onPointerEvent(PointerEventType.Move) { cursor = it.changes.first().position }
      .onPointerEvent(PointerEventType.Exit) { onContent = false }
  ) {
    content()
    if (shown) {
      Popup(popupPositionProvider = tooltipPlacement.positionProvider(cursor), onDismissRequest = { shown = false }) {
        val shape = RoundedCornerShape(4.dp)
        Box(
          Modifier.onPointerEvent(PointerEventType.Enter) { onTooltip = true }
            .onPointerEvent(PointerEventType.Exit) { onTooltip = false }
            .background(JewelTheme.globalColors.panelBackground, shape)
            .border(1.dp, JewelTheme.globalColors.borders.normal, shape)
            .padding(horizontal = 8.dp, vertical = 4.dp)
        ) { tooltip() }
      }
    }
  }
}

/** The form whose tooltip is given as `content` and whose anchored element is the trailing lambda. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LingeringTooltip(
  content: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  anchor: @Composable () -> Unit,
) = Tooltip(content, modifier, content = anchor)
