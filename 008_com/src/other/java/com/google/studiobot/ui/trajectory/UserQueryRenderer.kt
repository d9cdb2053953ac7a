/*
 * Draws a user's chat query as a right-aligned bubble that collapses to MaxCollapsedHeight,
 * showing its text above any image attachments. UserQueryRenderer wraps the content in
 * CollapsingHeightColumn and owns the expanded flag. The column's overflow content is a Show more
 * / Show less button that flips that flag. UserQueryImageAttachments lays the attachments out in a
 * wrapping row. Thumbnail draws each attachment from its raw bytes through Coil, with a size cap
 * and rounded corners.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsingHeightColumn
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.components.RightAlignedMaxWidth
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable internal fun UserQueryRenderer(item: TimelineItemUiState.UserQuery) = RightAlignedMaxWidth(maxWidthFraction = 0.8f) {
  val shape = RoundedCornerShape(topStart = 16.dp, topEnd = 4.dp, bottomEnd = 16.dp, bottomStart = 16.dp)

  // Expansion uses rememberSaveable, so it survives saved-state restoration. The overflow flag
  // below uses plain remember state instead.
  var isExpanded by rememberSaveable { mutableStateOf(false) }
  var isOverflowing by remember { mutableStateOf(false) }

  // The same shape is used for both the background and the clip, so content inside the collapsing
  // column is cut to the rounded corners.
  CollapsingHeightColumn(
    isExpanded = isExpanded,
    modifier = Modifier
      .background(StudioBotComposeUi.Timeline.History.Message.UserQuestion.background, shape)
      .clip(shape),
    colorCollapseToBackground = StudioBotComposeUi.Timeline.History.Message.UserQuestion.background,
    collapsedHeight = MaxCollapsedHeight,
    onOverflowChanged = { isOverflowing = it },
    overflowContent = {
      ActionButton(
        onClick = { isExpanded = !isExpanded },
        modifier = Modifier
          .align(Alignment.End)
          .pointerHoverIcon(PointerIcon.Default)
          .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The label and the chevron both follow isExpanded: collapsed shows Show more with a
          // down chevron, and expanded shows Show less with an up chevron.
          InfoText(if (isExpanded) "Show less" else "Show more")
          Spacer(Modifier.width(2.dp))
          Icon(
            key = if (isExpanded) AllIconsKeys.General.ChevronUp else AllIconsKeys.General.ChevronDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
          )
        }
      }
    },
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(
        item.text,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
      )
      UserQueryImageAttachments(item.blobs)
    }
  }
}

@Composable
fun UserQueryImageAttachments(blobs: List<Blob>) {
  // With no blobs this emits nothing, so the caller's spacedBy(8.dp) column adds no gap under the
  // text.
  if (blobs.isEmpty()) return

  FlowRow(
    modifier = Modifier.testTag("trajectory.timeline.content.history.imageAttachments"),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    blobs.forEach { image ->
      Thumbnail(image)
    }
  }
}

@Composable
private fun Thumbnail(blob: Blob) {
  val model = blob.data
  // The tag is built from the array's content hash, so two attachments with identical bytes get
  // the same tag.
  val testTag = LayoutTags.Timeline.Content.History.imageAttachment(blob.data.contentHashCode())

  // Fit keeps the aspect ratio inside the 200 by 128 dp cap, so a large image with a 2:1 ratio is
  // limited by its width and draws at 200 by 100 dp.
  AsyncImage(
    model = model,
    contentDescription = null,
    modifier = Modifier
      .testTag(testTag)
      .heightIn(max = 128.dp)
      .widthIn(max = 200.dp)
      .clip(RoundedCornerShape(12.dp)),
    contentScale = ContentScale.Fit,
  )
}

/**
 * Passed as collapsedHeight for every user query bubble rendered here.
 */
val MaxCollapsedHeight = 200.dp
