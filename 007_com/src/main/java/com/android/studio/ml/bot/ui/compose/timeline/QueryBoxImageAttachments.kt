/*
 * Renders a query box's image attachments as a wrapping row of 75 dp thumbnails, each with a close
 * button and a tooltip showing its path. Removal is two-phase: the close button only starts a
 * per-attachment transition that fades, desaturates and drops the thumbnail, and the caller's
 * removal callback fires by index once that transition settles. Each thumbnail cross-fades between
 * a spinner, the loaded image and a failure row with the file name as its painter state changes.
 * Attachment id and metadata are also written into semantics so other code can read them from the
 * tree.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.modifiers.saturation
import kotlin.io.path.name
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.styling.IconButtonColors
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

@Composable
fun QueryBoxImageAttachments(
  attachments : List<ImageAttachment>,
  onRemoveImageAttachment : (Int) -> Unit,
  modifier : Modifier = Modifier,
  attachmentsModifierProvider : () -> Modifier = { Modifier }
) {
  // Spacing of 4 dp applies both between items in a row and between wrapped rows.
  FlowRow(
    modifier = modifier.testTag("chat.timeline.content.queryBox.actionsBar.attachments.root")
      .wrapContentSize(Alignment.CenterStart),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp)
  ) {
    attachments
      .forEachIndexed { index, attachment -> key(attachment) {
        val tags = LayoutTags.Timeline.Content.QueryBox.ActionsBar.Attachments.imageWithIndex(index)
        // Starts at false, meaning shown; setting its target to true begins the removal animation.
        val removeAttachmentState by remember {
          mutableStateOf(MutableTransitionState(false))
        }
        val removeAttachmentTransition = rememberTransition(removeAttachmentState, label = "removeAttachment-${tags.root}")
        // While removing, alpha goes from 1 to 0 with the default tween.
        val animatedAlpha by removeAttachmentTransition.animateFloat(
          transitionSpec = { tween() },
          label = "alpha_${tags.root}"
        ) { if (it) 0f else 1f }
        // The thumbnail moves 4 dp down as it fades out.
        val animatedOffset by removeAttachmentTransition.animateDp(
          transitionSpec = { tween() },
          label = "offset_${tags.root}"
        ) { if (it) 4.dp else 0.dp }
        val animatedSaturation by removeAttachmentTransition.animateFloat(
          transitionSpec = { tween() },
          label = "saturation_${tags.loadedImage}"
        ) { if (it) 0f else 1f }

        // The provider is called afresh on each recomposition, and the animated alpha, offset and
        // saturation are chained after whatever it returns.
        val currentImageModifier = attachmentsModifierProvider()
          .alpha(animatedAlpha)
          .offset(y = animatedOffset)
          .saturation(animatedSaturation)

        // Controls are disabled while the image is still loading, while the removal transition is
        // running, and once it has finished in the removed state, so a second click cannot restart
        // removal.
        val isRemovingAttachment = attachment.painter.value is LoadablePainter.Loading
          || !removeAttachmentState.isIdle
          || removeAttachmentState.currentState

        // The lambda ignores its argument and only flips this item's transition target; remember
        // keeps the same instance across recompositions.
        val removeAttachment = remember { { _: ImageAttachment -> removeAttachmentState.targetState = true } }

        ImageAttachment(
          image = attachment,
          tag = tags,
          onAttachmentRemove = removeAttachment,
          enabled = !isRemovingAttachment,
          modifier = currentImageModifier
        )

        // Keying on isIdle reruns the effect when the transition starts and again when it ends;
        // only the run that finds it idle in the removed state reports the index. For example,
        // clicking the second of three attachments ends in onRemoveImageAttachment(1).
        LaunchedEffect(attachment, removeAttachmentState.isIdle, onRemoveImageAttachment) {
          if (removeAttachmentState.isIdle && removeAttachmentState.currentState) {
            onRemoveImageAttachment(index)
          }
        }
      }
      }
  }
}

/**
 * Exposes the attachment id in semantics so it can be read from the node by this key.
 */
val AttachmentId = SemanticsPropertyKey<String>("AttachmentId")

/**
 * Carries the whole attachment object in semantics, not only its id.
 */
val AttachmentMetadata = SemanticsPropertyKey<Attachment>("AttachmentMetadata")

internal var SemanticsPropertyReceiver.attachmentId by AttachmentId

/**
 * The setter is private, so this property is written only through the attachmentMetadata modifier
 * below.
 */
private var SemanticsPropertyReceiver.attachmentMetadata by AttachmentMetadata

/**
 * Sets both keys in one semantics block, so a node tagged this way carries the id and the object
 * together.
 */
internal fun Modifier.attachmentMetadata(attachment : Attachment): Modifier =
  this.semantics {
    attachmentId = attachment.id
    attachmentMetadata = attachment
  }

@Composable
private fun ImageAttachment(
  image : ImageAttachment,
  tag : LayoutTags.Timeline.Content.QueryBox.ActionsBar.Attachments.ImageAttachment,
  onAttachmentRemove : (ImageAttachment) -> Unit,
  enabled : Boolean,
  modifier : Modifier = Modifier
) {
  // The tooltip is turned off whenever the item is disabled, that is, while loading or removing.
  Tooltip(tooltip = { Text("${image.path}") }, enabled = enabled) {
    // The caller's modifier comes first, so the removal alpha, offset and saturation also apply to
    // the border and the close button.
    Box(
      modifier = modifier
        .testTag(tag.root)
        .attachmentMetadata(image)
        .border(
          1.dp,
          JewelTheme.outlinedButtonStyle.colors.border,
          RoundedCornerShape(14.dp)
        )
        .animateContentSize()
    ) {
      // The thumbnail is 75 dp in its loaded and loading states.
      ImageThumbnail(image, tag = tag, modifier = Modifier.size(75.dp))
      val style = rememberAttachmentIconButtonStyle()
      IconButton(
        onClick = remember(onAttachmentRemove, image) { { onAttachmentRemove(image) } },
        modifier = Modifier
          .testTag(tag.removeButton)
          .offset(x = (-2).dp, y = 2.dp)
          .align(Alignment.TopEnd)
          .clip(CircleShape),
        enabled = enabled,
        style = style,
      ) {
        Icon(key = AllIconsKeys.Actions.Close, contentDescription = null)
      }
    }
  }
}

@Composable
private fun rememberAttachmentIconButtonStyle() : IconButtonStyle {
  val style = JewelTheme.iconButtonStyle
  // Keyed on the theme style, so the copy is rebuilt only when the theme's icon button style
  // changes.
  return remember(style) {
    with(style) {
      // Keeps the theme's metrics and most colors but replaces the background fills with black: 70
      // percent opaque at rest, 90 percent when focused or pressed, and fully opaque when hovered.
      IconButtonStyle(
        colors = IconButtonColors(
          foregroundSelectedActivated = colors.foregroundSelectedActivated,
          background = Color.Black.copy(alpha = 0.7f),
          backgroundDisabled = colors.backgroundDisabled,
          backgroundSelected = colors.backgroundSelected,
          backgroundSelectedActivated = colors.backgroundSelectedActivated,
          backgroundFocused = Color.Black.copy(alpha = 0.9f),
          backgroundPressed = Color.Black.copy(alpha = 0.9f),
          backgroundHovered = Color.Black,
          border = colors.border,
          borderDisabled = colors.borderDisabled,
          borderSelected = colors.borderSelected,
          borderSelectedActivated = colors.borderSelectedActivated,
          borderFocused = colors.borderFocused,
          borderPressed = colors.borderPressed,
          borderHovered = colors.borderHovered,
        ),
        metrics = style.metrics
      )
    }
  }
}

@Composable
private fun ImageThumbnail(
  image : ImageAttachment,
  tag : LayoutTags.Timeline.Content.QueryBox.ActionsBar.Attachments.ImageAttachment,
  modifier : Modifier = Modifier
) {
  val painter by image.painter
  // Recomputed only when the painter value changes, so the cross-fade below starts only on a real
  // state change.
  val painterState = remember(painter) { ImageState.fromLoadablePainter(painter) }

  AnimatedContent(
    targetState = painterState,
    transitionSpec = { fadeIn() togetherWith fadeOut() }
  ) { state ->
    when (state) {
      ImageState.Loaded -> {
        // The cast relies on the Loaded state having been derived from this same painter.
        Image(
          painter = (painter as LoadablePainter.Loaded).painter,
          contentDescription = null,
          modifier = modifier.testTag(tag.loadedImage).clip(RoundedCornerShape(14.dp)),
          contentScale = ContentScale.Crop,
        )
      }

      ImageState.Loading -> {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
          CircularProgressIndicator(
            modifier = Modifier.testTag(tag.loadingIndicator)
          )
        }
      }

      ImageState.Failed -> {
        // The failure row ignores the passed modifier, so it is not held to the 75 dp size.
        Row(verticalAlignment = Alignment.CenterVertically) {
          Icon(
            key = AllIconsKeys.FileTypes.Image,
            contentDescription = null,
            modifier = Modifier.testTag(tag.errorIcon).size(16.dp)
          )
          Spacer(Modifier.width(4.dp))
          // If the attachment has no path, only the image icon is shown; otherwise the file name
          // is capped at 80 dp and ends in an ellipsis when longer.
          image.path?.let { path ->
            Text(
              path.name,
              modifier = Modifier.testTag(tag.errorText).widthIn(max = 80.dp),
              overflow = TextOverflow.Ellipsis
            )
          }
        }
      }
    }
  }
}
