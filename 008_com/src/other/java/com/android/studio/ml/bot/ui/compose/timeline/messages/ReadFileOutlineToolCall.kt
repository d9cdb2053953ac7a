/*
 * Renders a chat timeline entry for a tool call that reads a file's outline, driven by three state
 * flows on the handler: the outline items shown, the total item count and the file info. The title
 * row shows a count summary and the permission status. The body shows a link to the file, then one
 * indented, clickable row per item, and each click is routed back to the handler. The permission
 * approval panel is emitted after the tool call as a sibling, not inside it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.google.aiplugin.agents.tools.read.ReadFileOutlineToolHandlerV1

import java.io.File

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

@Composable
@Suppress("unused")
fun ReadFileOutlineToolCallV1(
  toolCall: ComposeChunk.ToolCall<*>,
  toolHandler: ReadFileOutlineToolHandlerV1,
  modifier: Modifier = Modifier,
  tags: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall.ReadFileOutline? = null,
) {
  // collectAsState recomposes this entry whenever a handler flow emits, so the count and list
  // always reflect the handler's latest values.
  val items by toolHandler.items.collectAsState()
  val totalItems by toolHandler.totalItems.collectAsState()
  val fileInfo by toolHandler.fileInfo.collectAsState()

  // When tags is null every testTag receives an empty string rather than being skipped.
  SimpleToolCall(
    toolCall = toolCall,
    modifier = modifier.testTag(tags?.root ?: ""),
    titleText = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // With a total of zero or less the count text is omitted and only the permission label
        // appears in the title.
        if (totalItems > 0) {
          val text = buildString {
            // Fewer items than the total reads as truncated, e.g. "20 of 50 items"; otherwise it
            // gives the total with a plural only above one, e.g. "1 item" or "3 items".
            if (items.size < totalItems) {
              append("${items.size} of $totalItems items")
            } else {
              append("$totalItems item${if (totalItems > 1) "s" else ""}")
            }
            // The offset is appended only when positive, e.g. "20 of 50 items (offset 10)".
            if (toolHandler.args.itemOffset > 0) {
              append(" (offset ${toolHandler.args.itemOffset})")
            }
          }
          Text(
            text,
            style = JewelTheme.typography.medium,
            modifier = Modifier.testTag(tags?.itemCount ?: ""),
          )
        }
        PermissionStatusLabel(toolHandler)
      }
    },
    content = {
      Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          fileInfo?.icon?.let {
            KnownIcon(it)
            Spacer(Modifier.width(4.dp))
          }
          // If fileInfo or its displayName is null, the label falls back to the last path segment
          // of args.absolutePath.
          Link(
            text =
              fileInfo?.displayName ?: File(toolHandler.args.absolutePath).name,
            onClick = toolHandler.onFileClick,
            style = JewelTheme.typography.medium,
            modifier = Modifier.testTag(tags?.fileName ?: ""),
          )
        }

        if (items.isNotEmpty()) {
          Spacer(Modifier.height(8.dp))
          // Outline rows are excluded from text selection so they behave as clickable links.
          DisableSelection {
            items.forEachIndexed { index, item ->
              Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each indent level adds 12dp, so an item with indent 2 starts 24dp in.
                Spacer(Modifier.width((item.indent * 12).dp))
                item.icon?.toKeyedIconOrNull(ReadFileOutlineToolHandlerV1::class.java)?.let {
                  KnownIcon(it)
                  Spacer(Modifier.width(4.dp))
                }
                // A weight without fill lets a long signature shrink and ellipsize, leaving room
                // for the line range after it.
                Link(
                  text = item.signature,
                  onClick = { toolHandler.onItemClick(item) },
                  modifier = Modifier.weight(1f, fill = false).testTag(tags?.itemWithIndex(index) ?: ""),
                  overflow = TextOverflow.Ellipsis,
                  style = JewelTheme.typography.medium,
                )
                // A line range is shown as "(start-end)", e.g. "(12-40)", and its spacer is added
                // only when a range exists.
                item.lineRange?.let { (start, end) ->
                  Spacer(Modifier.width(8.dp))
                  Text(
                    "($start-$end)",
                    color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
                    style = JewelTheme.typography.medium,
                  )
                }
              }
            }
          }
        }
      }
    },
  )
  PermissionApprovalPanel(toolHandler)
}
