/*
 * Renders a message's image attachments as a wrapping row of previews spaced 10 dp apart. Each
 * preview shows the image, a spinner or a fallback icon, depending on its loading state. Every
 * preview gets a test tag built from its position, so tests can address single images.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LoadablePainter

import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun MessageImageAttachments(
  attachments: List<ImageAttachment>,
  tag: LayoutTags.Timeline.Content.History.Message.Attachments,
  modifier: Modifier = Modifier,
) {
  FlowRow(
    modifier = modifier.testTag(tag.root),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // The index feeds the per-image tag, so reordering attachments changes which tag each image
    // carries.
    attachments.forEachIndexed { index, attachment ->
      ImagePreview(attachment, tag.imageWithIndex(index))
    }
  }
}

@Composable
private fun ImagePreview(
  image: ImageAttachment,
  tag: LayoutTags.Timeline.Content.History.Message.Attachments.ImageAttachment,
  modifier: Modifier = Modifier,
) {
  // Height is held between 64 and 128 dp, and the box fills the available width.
  Box(
    modifier = modifier.heightIn(min = 64.dp, max = 128.dp).fillMaxWidth().testTag(tag.root),
    contentAlignment = Alignment.TopStart,
  ) {
    // Reading the state through the delegate makes the box recompose when loading finishes or
    // fails.
    val painterState by image.painter
    // Copying into a local val lets the branches smart-cast, which a delegated property does not
    // allow.
    when (val painter = painterState) {
      is LoadablePainter.Loaded -> {
        // Only the loaded image is clipped to 12 dp rounded corners.
        Image(
          painter = painter.painter,
          contentDescription = null,
          modifier = Modifier.clip(RoundedCornerShape(12.dp)).testTag(tag.loadedImage),
        )
      }

      is LoadablePainter.Loading -> {
        CircularProgressIndicator(Modifier.testTag(tag.loadingIndicator))
      }

      is LoadablePainter.Failed -> {
        Icon(AllIconsKeys.FileTypes.Image, null, Modifier.testTag(tag.errorPlaceholder))
      }

      else -> {}
    }
  }
}
