package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.tools.adtui.compose.InfoText
import org.jetbrains.jewel.bridge.regular
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Typography

/** Fades in a highlighted border, a dimmed background and a drop hint while [visible] is true. */
@Composable
private fun DragAndDropOverlay(visible: Boolean, modifier: Modifier = Modifier) {
  val borderColor by
    animateColorAsState(
      targetValue = if (visible) JewelTheme.globalColors.outlines.focused else Color.Transparent,
      label = "d&d-border",
    )
  // At 65% alpha the panel colour dims the content underneath without hiding it.
  val backgroundColor by
    animateColorAsState(
      targetValue =
        if (visible) JewelTheme.globalColors.panelBackground.copy(alpha = .65f)
        else Color.Transparent,
      label = "d&d-bg",
    )
  val contentAlpha by
    animateFloatAsState(
      targetValue = if (visible) 1f else 0f,
      label = "d&d-alpha",
    )
  // The overlay leaves composition only after the fade-out reaches zero, so hiding plays the whole
  // animation instead of vanishing at once. All three animations are set up above this return, so
  // they keep running on every recomposition.
  if (contentAlpha <= 0f) return
  // Background and border share one shape so their rounded corners line up.
  val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.QueryBox.cornerSize)
  Box(
    modifier =
      modifier
        .background(shape = shape, color = backgroundColor)
        .border(width = JewelTheme.globalMetrics.outlineWidth, color = borderColor, shape = shape),
    contentAlignment = Alignment.Center,
  ) {
    InfoText(
      text = SmlBundle.message("sml.studiobot.timeline.queryBox.dragAndDropHint"),
      modifier = Modifier.padding(16.dp).alpha(contentAlpha),
      style = Typography.regular(),
      textAlign = TextAlign.Center,
    )
  }
}
