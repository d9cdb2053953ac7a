// Stand-in for the IDE's adtui LingeringTooltip: a tooltip (here Jewel's) that stays while the pointer rests on it.
package com.android.tools.adtui.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.ui.component.Tooltip

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LingeringTooltip(
  tooltip: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  tooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(),
  content: @Composable () -> Unit,
) = Tooltip(tooltip, modifier, tooltipPlacement = tooltipPlacement, content = content)

/** The form whose tooltip is given as `content` and whose anchored element is the trailing lambda. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LingeringTooltip(
  content: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  anchor: @Composable () -> Unit,
) = Tooltip(content, modifier, content = anchor)
