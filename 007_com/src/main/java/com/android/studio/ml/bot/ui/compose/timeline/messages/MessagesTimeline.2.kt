package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.openapi.ide.CopyPasteManager

// Renders a single timeline message with the item that matches its kind.
@Composable
private fun MessageItem(
  message: ComposeMessage,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  studioBotFlags: StudioBotFlags,
  tag: LayoutTags.Timeline.Content.History.Message,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
  onDeleteClick: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  when (message) {
    is ComposeMessage.BotResponse ->
      BotResponseItem(
        message,
        projectProvider,
        copyPasteManager,
        tag,
        onShowActions,
        onDisposeActions,
        studioBotFlags,
        modifier,
      )
    is ComposeMessage.UserQuestion ->
      UserQuestionItem(
        message,
        projectProvider,
        copyPasteManager,
        studioBotFlags,
        tag,
        onDeleteClick,
        modifier,
      )
  }
}

/**
 * Both sizes are read during layout, so a change to either one triggers a new layout pass.
 */
private fun Modifier.fillContainerOrWrapContent(
  itemSpacing: Dp,
  contentPadding: PaddingValues,
  containerSize: MutableState<IntSize>,
  lastQuerySize: MutableState<IntSize>,
): Modifier = layout { measurable, constraints ->
  // Measure the item with the incoming width constraints and an unbounded height.
  // This will fill the remainder of the space in the container, but wrap content if that ends up
  // being larger than the remaining space.
  val itemPlaceable = measurable.measure(
    Constraints(
      minWidth = constraints.minWidth,
      maxWidth = constraints.maxWidth,
    ),
  )

  // Space taken by the last user query, the item spacing and the top and bottom content padding.
  val reservedSpace =
    lastQuerySize.value.height + itemSpacing.roundToPx() +
        contentPadding.calculateTopPadding().roundToPx() +
        contentPadding.calculateBottomPadding().roundToPx()

  // Before the container has a measured size, this height is zero, and the result falls back to
  // the item's own height.
  val availableContainerHeight = containerSize.value.height
  // The item's reported height is the container height minus the reserved space, but never less
  // than the item's own height. For example, an 800 px container with a 120 px query, 16 px
  // spacing and 8 px top and bottom padding reserves 152 px, so a 300 px item reports 648 px and a
  // 900 px item keeps 900 px.
  val emptySpace = (availableContainerHeight - reservedSpace).coerceAtLeast(itemPlaceable.height)

  // Layout the item passed in by placing it at origin (0,0).
  layout(itemPlaceable.width, emptySpace) { itemPlaceable.place(0, 0) }
}
