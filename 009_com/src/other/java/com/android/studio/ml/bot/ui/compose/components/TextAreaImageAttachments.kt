/*
 * Renders the query box's image attachments as a height-capped, scrollable wrap of bordered
 * thumbnails, each with a remove button and a tooltip showing its path. TextAreaImageAttachments
 * gives each attachment its own transition state: a click on remove only flips that state, and
 * once the fade, shift and desaturation animation settles, a LaunchedEffect reports the
 * attachment's index to the caller. ImageAttachment draws the frame and button, and ImageThumbnail
 * collects the attachment's painter state to cross-fade between a spinner and the loaded image.
 * Each frame also carries semantics entries holding the attachment's id and object.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.using
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.modifiers.saturation
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticalScrollbar
import org.jetbrains.jewel.ui.component.styling.IconButtonColors
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

/**
 * Semantics key for the attachment id, written through the delegated property below so a node in
 * the semantics tree can be matched to its attachment.
 */
val AttachmentId = SemanticsPropertyKey<String>("AttachmentId")
var SemanticsPropertyReceiver.attachmentId by AttachmentId

val AttachmentMetadata = SemanticsPropertyKey<Attachment>("AttachmentMetadata")
/**
 * The key is public but this setter is private, so only attachmentMetadata in this file writes the
 * attachment object into semantics.
 */
private var SemanticsPropertyReceiver.attachmentMetadata by AttachmentMetadata

/**
 * The caller owns the list. Removal is reported only through onRemoveImageAttachment with the
 * item's index. attachmentsModifierProvider is called once per shown thumbnail, on every
 * recomposition.
 */
@Composable
fun TextAreaImageAttachments(
  modifier: Modifier = Modifier,
  attachments: List<ImageAttachment>,
  onRemoveImageAttachment: (Int) -> Unit,
  attachmentsModifierProvider: () -> Modifier = { Modifier },
) {
  // An empty list renders nothing at all, not even the scrollbar.
  if (attachments.isEmpty()) return

  // Allows roughly one extra row of 75dp thumbnails per five attachments. For example, 5 items
  // give 80dp, 7 give 160dp and 16 give 320dp. Anything taller scrolls.
  val maxHeight =
    when {
      attachments.size > 15 -> 320.dp
      attachments.size > 10 -> 240.dp
      attachments.size > 5 -> 160.dp
      else -> 80.dp
    }
  // The same scroll state drives the scrolling box and the scrollbar, which keeps the two in sync.
  val scrollState = rememberScrollState()

  Row(
    modifier.heightIn(max = maxHeight),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // weight(1f) gives the box all the width the scrollbar leaves. verticalScroll lets the FlowRow
    // grow past the capped row height.
    Box(Modifier.verticalScroll(scrollState).weight(1f)) {
      FlowRow(
        modifier =
          Modifier.testTag("chat.timeline.content.queryBox.actionsBar.attachments.root")
            .wrapContentSize(Alignment.CenterStart),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        // index is the item's position in this composition, and it is the value later handed to
        // onRemoveImageAttachment.
        attachments.forEachIndexed { index, attachment ->
          val tag = Timeline.Content.QueryBox.ActionsBar.Attachments.imageWithIndex(index)

          // One transition state per attachment. It starts at false (shown) and only
          // turns true when the remove button is clicked.
          val removeAttachment = remember(attachment) { mutableStateOf(MutableTransitionState(false)) }
          // Keyed on the attachment, so an item that moves to an index keeps its own state, and a
          // new item starts out shown. Setting targetState on the held MutableTransitionState
          // starts the animation.
          val transition =
            rememberTransition(removeAttachment.value, "removeAttachment-${tag.Root}")
          // Opacity, offset and saturation below share the same 300ms easing, so they move in
          // step. Removal fades the thumbnail from 1 to 0 while it sinks from 0 to 4dp.
          val alpha by
            transition.animateFloat(
              transitionSpec = { tween(300, 0, FastOutSlowInEasing) },
              label = "alpha_${tag.Root}",
            ) { isRemoved ->
              if (isRemoved) 0f else 1f
            }
          val offsetY by
            transition.animateDp(
              transitionSpec = { tween(300, 0, FastOutSlowInEasing) },
              label = "offset_${tag.Root}",
            ) { isRemoved ->
              if (isRemoved) 4.dp else 0.dp
            }
          // Saturation goes from 1 to 0, turning the image grey as it fades out.
          val saturation by
            transition.animateFloat(
              transitionSpec = { tween(300, 0, FastOutSlowInEasing) },
              label = "saturation_${tag.LoadedImage}",
            ) { isRemoved ->
              if (isRemoved) 0f else 1f
            }
          // Remembered so the lambda stays the same across recompositions. It ignores its argument
          // and never removes anything itself. It only starts the exit animation.
          val handleAttachmentRemove =
            remember(removeAttachment) {
              { _: ImageAttachment -> removeAttachment.value.targetState = true } // update animation
            }

          val loadablePainter by attachment.painter.collectAsState()
          // A Failed painter renders nothing, so that attachment vanishes from the row while
          // staying in the caller's list.
          if (
            loadablePainter is LoadablePainter.Loaded || loadablePainter is LoadablePainter.Loading
          ) {
            // enabled is false while the image loads, while the animation runs, and after removal
            // has finished. This blocks the tooltip and any second click on remove.
            ImageAttachment(
              modifier =
                attachmentsModifierProvider().alpha(alpha).offset(y = offsetY).saturation(saturation),
              image = attachment,
              tag = tag,
              onAttachmentRemove = handleAttachmentRemove,
              enabled =
                loadablePainter !is LoadablePainter.Loading &&
                  removeAttachment.value.isIdle &&
                  !removeAttachment.value.currentState,
            )
          }
          // isIdle is a key, so the effect reruns when the animation settles. The callback fires
          // only when the state is idle and currentState is true, meaning the removal animation
          // has reached its end. The initial shown state never triggers it.
          LaunchedEffect(attachment, removeAttachment.value.isIdle, onRemoveImageAttachment) {
            if (removeAttachment.value.isIdle && removeAttachment.value.currentState) {
              onRemoveImageAttachment(index)
            }
          }
        }
      }
    }
    // Shares scrollState with the box above. The 1dp end padding keeps it off the row's edge.
    VerticalScrollbar(scrollState, Modifier.fillMaxHeight().padding(end = 1.dp))
  }
}

/**
 * mergeDescendants is false, so these entries stay on this node rather than absorbing children's
 * semantics.
 */
fun Modifier.attachmentMetadata(attachment: Attachment): Modifier =
  semantics(mergeDescendants = false) {
    this.attachmentId = attachment.id
    this.attachmentMetadata = attachment
  }

/**
 * Builds one bordered 14dp-rounded frame, matching the thumbnail's clip, with a tooltip showing
 * the image path. enabled gates both the tooltip and the remove button.
 */
@Composable
private fun ImageAttachment(
  modifier: Modifier = Modifier,
  image: ImageAttachment,
  tag: Timeline.Content.QueryBox.ActionsBar.Attachments.ImageAttachment,
  onAttachmentRemove: (ImageAttachment) -> Unit,
  enabled: Boolean,
) {
  Tooltip(
    tooltip = { Text(image.path.toString()) },
    enabled = enabled,
    content = {
      val borderColor = JewelTheme.outlinedButtonStyle.colors.border
      Box(
        modifier
          .testTag(tag.Root)
          .attachmentMetadata(image)
          .border(
            1.dp,
            borderColor,
            RoundedCornerShape(14.dp),
          )
          .animateContentSize()
      ) {
        // The thumbnail fixes the frame at 75dp. The remove button is aligned to the top-end
        // corner and nudged 2dp inward.
        ImageThumbnail(modifier = Modifier.size(75.dp), image = image, tag = tag)
        IconButton(
          onClick = { onAttachmentRemove(image) },
          modifier =
            Modifier.testTag(tag.RemoveButton)
              .offset(x = (-2).dp, y = 2.dp)
              .align(Alignment.TopEnd)
              .clip(CircleShape),
          enabled = enabled,
          style = rememberAttachmentIconButtonStyle(),
        ) {
          RemoveAttachmentIcon()
        }
      }
    },
  )
}

/**
 * Rebuilt only when the theme's icon button style changes. It copies everything except the
 * backgrounds, which become black at 0.7 alpha normally, 0.9 when focused or pressed, and opaque
 * on hover, so the button stays visible over the image.
 */
@Composable
private fun rememberAttachmentIconButtonStyle(): IconButtonStyle {
  val baseStyle = JewelTheme.iconButtonStyle
  return remember(baseStyle) {
    IconButtonStyle(
      colors =
        IconButtonColors(
          foregroundSelectedActivated = baseStyle.colors.foregroundSelectedActivated,
          background = Color.Black.copy(alpha = 0.7f),
          backgroundDisabled = baseStyle.colors.backgroundDisabled,
          backgroundSelected = baseStyle.colors.backgroundSelected,
          backgroundSelectedActivated = baseStyle.colors.backgroundSelectedActivated,
          backgroundFocused = Color.Black.copy(alpha = 0.9f),
          backgroundPressed = Color.Black.copy(alpha = 0.9f),
          backgroundHovered = Color.Black,
          border = baseStyle.colors.border,
          borderDisabled = baseStyle.colors.borderDisabled,
          borderSelected = baseStyle.colors.borderSelected,
          borderSelectedActivated = baseStyle.colors.borderSelectedActivated,
          borderFocused = baseStyle.colors.borderFocused,
          borderPressed = baseStyle.colors.borderPressed,
          borderHovered = baseStyle.colors.borderHovered,
        ),
      metrics = baseStyle.metrics,
    )
  }
}

@Composable
private fun ImageThumbnail(
  modifier: Modifier = Modifier,
  image: ImageAttachment,
  tag: Timeline.Content.QueryBox.ActionsBar.Attachments.ImageAttachment,
) {
  val loadablePainter by image.painter.collectAsState()
  // Each change of painter state cross-fades over 180ms. SizeTransform with clip=false lets
  // content draw outside the bounds during the change.
  AnimatedContent(
    targetState = loadablePainter,
    transitionSpec = {
      fadeIn(tween(180, 0)) togetherWith
        fadeOut(tween(180, 0)) using
        SizeTransform(clip = false)
    },
  ) { currentLoadablePainter ->
    when (currentLoadablePainter) {
      is LoadablePainter.Loaded -> {
        Image(
          painter = currentLoadablePainter.painter,
          contentDescription = null,
          modifier =
            modifier
              .testTag(tag.LoadedImage)
              .clip(RoundedCornerShape(14.dp)),
          contentScale = ContentScale.Crop,
        )
      }

      is LoadablePainter.Loading -> {
        // The spinner is centred in the same sized box, so the frame keeps its size while loading.
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
          CircularProgressIndicator(modifier = Modifier.testTag(tag.LoadingIndicator))
        }
      }

      is LoadablePainter.Failed -> {
        // A failed load shows nothing inside the thumbnail.
        Unit
      }
    }
  }
}
