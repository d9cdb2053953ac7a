/*
 * Draws tool-call content inside a rounded, bordered box styled from the bot-response theme, with
 * border color, border width and padding open to override.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox

@Composable
fun ToolCallContainer(
  modifier: Modifier = Modifier,
  borderColor: Color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
  borderWidth: Dp = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderWidth,
  contentPadding: PaddingValues = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
  content: @Composable () -> Unit,
) {
  // The corner radius is fixed at 6 dp, and the background always comes from the bot-response
  // theme, so callers cannot change either one.
  RoundedCornerBox(
    modifier = modifier,
    border = borderColor,
    borderWidth = borderWidth,
    cornerSize = CornerSize(6.dp),
    background = StudioBotComposeUi.Timeline.History.Message.BotResponse.background,
    padding = contentPadding,
    content = { content() },
  )
}
