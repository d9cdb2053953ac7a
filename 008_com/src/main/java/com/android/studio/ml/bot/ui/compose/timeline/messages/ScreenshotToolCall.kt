/*
 * Shows a screenshot tool call on a single line: an icon and title, then a marker for the image's
 * load state. When the chunk carries an image, its painter state chooses between an error icon, a
 * spinner and a View link. The link passes the chunk's tool call id to the handler.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.aiplugin.agents.tools.device.ScreenshotToolHandler

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

@Composable
fun ScreenshotToolCall(
  chunk: ComposeChunk.ToolCall<*>,
  toolHandler: ScreenshotToolHandler,
  modifier: Modifier = Modifier,
) {
  SingleLineToolCall(modifier = modifier) {
    // Icon + Title
    ToolIconAndTitle(
      chunk,
      collapsed = true,
      singleLine = true,
    )

    // With no image, only the icon and title are drawn.
    if (chunk.image != null) {
      // This is a delegated read, so each access yields the painter's current load state.
      val loadablePainter by chunk.image.painter
      when (loadablePainter) {
        is LoadablePainter.Failed -> Icon(key = AllIconsKeys.General.Error, contentDescription = null)
        is LoadablePainter.Loading -> CircularProgressIndicator()
        is LoadablePainter.Loaded -> {
          // Keeps the link text out of any surrounding text selection.
          DisableSelection {
            // The click passes chunk.toolCallId so the handler knows which call's image to open.
            Link(
              "View",
              { toolHandler.onViewImage(chunk.toolCallId) },
              textStyle = JewelTheme.typography.medium,
            )
          }
        }
      }
    }
  }
}
