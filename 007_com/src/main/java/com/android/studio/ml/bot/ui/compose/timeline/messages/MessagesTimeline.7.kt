package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ContextMenuDataProvider
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.openapi.ide.CopyPasteManager

@Composable
private fun UserQuestionItem(
    message: ComposeMessage.UserQuestion,
    projectProvider: ProjectProvider,
    copyPasteManager: CopyPasteManager,
    studioBotFlags: StudioBotFlags,
    tag: LayoutTags.Timeline.Content.History.Message,
    onDeleteClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
  // Remembered so hover state keeps following the same source across recompositions.
  val interactionSource = remember { MutableInteractionSource() }
  val isHoveredState = interactionSource.collectIsHoveredAsState()

  Row(
    horizontalArrangement = Arrangement.Start,
    modifier =
      modifier
        .hoverable(interactionSource)
        .padding(StudioBotComposeUi.Timeline.History.Message.UserQuestion.padding)
        .testTag(tag.root),
    verticalAlignment = Alignment.Top,
  ) {
    Image(
      painter = userProfilePicturePainter(message.avatar),
      contentDescription = null,
      modifier =
        Modifier.size(StudioBotComposeUi.Timeline.History.Message.avatarSize)
          .clip(CircleShape)
          .testTag(tag.avatar),
    )

    ContextMenuDataProvider(
      items = {
        if (studioBotFlags.isPromptLibraryEnabled()) {
          listOf(
            ContextMenuItem(
              SmlBundle.message("sml.studiobot.prompt.templates.add.action.name"),
              { addPromptTemplate(projectProvider, message) },
            )
          )
        } else {
          // With the flag off, this provider adds no context menu entries.
          emptyList()
        }
      },
    ) {
      Layout(
        content = {
          MessageBody(
            message = message,
            tag = tag,
            projectProvider = projectProvider,
            copyPasteManager = copyPasteManager,
            {},
            {},
            modifier = Modifier.padding(StudioBotComposeUi.Timeline.History.Message.columnPadding),
          )

          if (studioBotFlags.isDeleteChatRequestButtonEnabled()) {
            val scope = rememberCoroutineScope()

            // While hidden, the content leaves composition after fading out, so the layout then
            // measures only the body.
            AnimatedVisibility(
              visible = isHoveredState.value,
              enter = fadeIn(),
              exit = fadeOut(),
            ) {
              deleteChatRequestContent(
                projectProvider = projectProvider,
                scope = scope,
                onDeleteClick = onDeleteClick,
                message = message,
                tag = tag,
              )
            }
          }
        },
      ) { measurables, constraints ->
        // The message body sets the size; further children are placed at its top end corner.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Children are measured with the minimums dropped so the delete control keeps its own size
        // instead of being stretched to the body's width.
        val placeables = measurables.map { it.measure(looseConstraints) }
        // The widest child sets the width, so a control wider than the body widens the row. With
        // no children the incoming minimum width is used.
        val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        // Only the body sets the height. A taller overlay is not given room, and with no children
        // the incoming minimum height is used.
        val height = placeables.firstOrNull()?.height ?: constraints.minHeight
        layout(width, height) {
          placeables.firstOrNull()?.placeRelative(0, 0)
          // Each overlay is aligned to the right edge: width 300 and a 24-wide control gives x =
          // 276. placeRelative mirrors this to the left in right-to-left layouts.
          placeables.drop(1).forEach { it.placeRelative(width - it.width, 0) }
        }
      }
    }
  }
}
