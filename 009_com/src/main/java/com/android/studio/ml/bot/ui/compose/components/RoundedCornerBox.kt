/*
 * Draws a rounded panel whose border, fill and clip all use one corner shape, and gives the
 * content inside its padding the foreground as its default color. Every styling default comes from
 * the info banner settings.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.foundation.theme.LocalContentColor

@Composable
internal fun RoundedCornerBox(
  modifier: Modifier = Modifier,
  foreground: Color = StudioBotComposeUi.BannerPanel.Info.foreground,
  border: Color = StudioBotComposeUi.BannerPanel.Info.border,
  borderWidth: Dp = StudioBotComposeUi.BannerPanel.borderWidth,
  cornerSize: CornerSize = StudioBotComposeUi.BannerPanel.cornerSize,
  background: Color = StudioBotComposeUi.BannerPanel.Info.background,
  padding: PaddingValues = StudioBotComposeUi.BannerPanel.padding,
  content: @Composable () -> Unit,
) {
  val shape = RoundedCornerShape(cornerSize)
  // The caller's modifier comes first so its size or offset applies to the whole panel. Border and
  // background draw with the shape before the clip, so the clip only trims children. Padding comes
  // last, so content sits inset inside the shape, and the border takes no layout space.
  Box(
    modifier
      .border(borderWidth, border, shape)
      .background(background, shape)
      .clip(shape)
      .padding(padding),
    contentAlignment = Alignment.TopStart,
  ) {
    // Descendants that read LocalContentColor without their own color, such as plain text, use the
    // foreground.
    CompositionLocalProvider(LocalContentColor provides foreground) { content() }
  }
}
