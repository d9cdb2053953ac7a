package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags
import org.jetbrains.jewel.ui.component.Text

/** A tool call in an outlined box titled [windowTitle], with [trailingControls] beside the title and [body] below it. */
@Composable
fun OutlinedToolCall(
  icon: KeyedIcon,
  windowTitle: String,
  tag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall,
  modifier: Modifier = Modifier,
  collapsed: Boolean,
  trailingControls: @Composable () -> Unit,
  body: @Composable () -> Unit,
) = OutlinedToolCall(
  icon = icon,
  status = "",
  toolCallTag = tag,
  isBodyCollapsed = collapsed,
  header = { Text(windowTitle) },
  headerEnd = trailingControls,
  toolCallBody = body,
  modifier = modifier,
)
