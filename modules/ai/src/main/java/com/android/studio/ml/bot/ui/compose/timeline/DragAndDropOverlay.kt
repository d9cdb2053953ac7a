/*
 * Draws a near-opaque panel with the query box's own corner shape and focused border, only while a
 * drag is over the box, with a centred hint that dropping attaches the item.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/** Covers the query box while something is dragged over it, telling that it may be dropped there. */
@Composable
internal fun DragAndDropOverlay(showDragAndDropUi: Boolean, modifier: Modifier = Modifier) {
  // Returning before anything is emitted leaves nothing on screen, so callers can keep this in
  // their layout and switch only the flag.
  if (!showDragAndDropUi) return
  val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.QueryBox.cornerSize)
  Box(
    modifier
      .background(JewelTheme.globalColors.panelBackground.copy(alpha = 0.9f), shape)
      .border(StudioBotComposeUi.Timeline.QueryBox.borderWidth, JewelTheme.globalColors.borders.focused, shape)
      .testTag("chat.timeline.content.queryBox.dragAndDropOverlay"),
    contentAlignment = Alignment.Center,
  ) {
    Text("Drop to attach")
  }
}
