package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.painter.rememberResourcePainterProvider

@Composable
private fun FloatingActionBar(
  onDeleteClick: () -> Unit,
  tag: LayoutTags.Timeline.Content.History.Message,
  modifier: Modifier = Modifier,
) {
  val shape = RoundedCornerShape(CornerSize(4.dp))
  // Clipping and the border use the same 4.dp shape, so the content corners match the drawn
  // border.
  Row(
    modifier = modifier
      .clip(shape)
      .border(
        StudioBotComposeUi.Timeline.History.Message.UserQuestion.FloatingActionBar.borderWidth,
        StudioBotComposeUi.Timeline.History.Message.UserQuestion.FloatingActionBar.borderColor,
        shape
      ),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // The delete button's test tag comes from the message's layout tags, so each message's button
    // can be found on its own.
    IconActionButton(
      key = AllIconsKeys.General.Delete,
      contentDescription = "Delete",
      onClick = { onDeleteClick() },
      modifier = modifier.testTag(tag.deleteButton),
      focusable = true,
    ) {
      Text("Delete")
    }
  }
}

@Composable
private fun userProfilePicturePainter(
  avatarBitmap: ImageBitmap?,
): Painter {
  // Keyed on the bitmap, so a new BitmapPainter is built only when a different bitmap arrives; a
  // null bitmap yields null here.
  val avatarImage = remember(avatarBitmap) {
    avatarBitmap?.let { BitmapPainter(it) }
  }
  // Used when no avatar bitmap is available
  val fallbackAvatar by rememberResourcePainterProvider(SmlIconsCompose.DefaultAvatar).getPainter()

  // The fallback painter is resolved on every composition, even when an avatar exists; only the
  // returned value switches between the two.
  return avatarImage ?: fallbackAvatar
}
