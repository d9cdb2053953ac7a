package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.icon.IconKey

/** An icon button of the query box's action bar with a [tooltip]; a disabled one is greyed and ignores clicks. */
@Composable
fun StatefulIconActionButton(
  icon: IconKey,
  contentDescription: String?,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  tooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(),
  iconClass: Class<*> = icon.iconClass,
  tooltip: @Composable () -> Unit,
) {
  IconActionButton(
    key = icon,
    contentDescription = contentDescription,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    iconClass = iconClass,
    tooltipPlacement = tooltipPlacement,
    tooltip = tooltip,
  )
}
