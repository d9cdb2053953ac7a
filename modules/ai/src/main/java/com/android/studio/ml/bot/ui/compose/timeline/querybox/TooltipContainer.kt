package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The framed box a tooltip's content is shown in, for tooltips placed by hand in a popup. */
@Composable
fun TooltipContainer(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  val shape = RoundedCornerShape(4.dp)
  Box(
    modifier
      .background(JewelTheme.globalColors.panelBackground, shape)
      .border(1.dp, JewelTheme.globalColors.borders.normal, shape)
      .padding(horizontal = 8.dp, vertical = 4.dp)
  ) {
    content()
  }
}
