/*
 * Shows a list-files tool call in the timeline. It observes the handler's search results, then
 * shows a file count and permission label beside the call, with the file list or a "No results"
 * note as its content. The permission approval panel comes after the call.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.aiplugin.agents.tools.search.ListFilesToolHandler

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

@Composable
fun ListFilesToolCall(
  toolCall: ComposeChunk.ToolCall<*>,
  toolHandler: ListFilesToolHandler,
  modifier: Modifier = Modifier,
) {
  // collectAsState recomposes this composable whenever the handler's result flow emits, so the
  // count and list stay current.
  val searchResults by toolHandler.searchResults.collectAsState()

  val boldTextStyle = JewelTheme.typography.medium

  SimpleToolCall(
    toolCall = toolCall,
    secondaryText = {
      if (searchResults.isNotEmpty()) {
        // The plural applies only above one, so 1 gives "1 file" and 3 gives "3 files"; an empty
        // list shows no count.
        Text(
          text = "${searchResults.size} file${if (searchResults.size > 1) "s" else ""}",
          style = boldTextStyle
        )
      }
      PermissionStatusLabel(toolHandler)
    },
    toolContent = {
      Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
      ) {
        if (searchResults.isNotEmpty()) {
          for (fileResult in searchResults) {
            InfoText(fileResult)
          }
        } else
          InfoText("No results")
      }
    },
  )

  // This is emitted after SimpleToolCall in the same parent.
  PermissionApprovalPanel(toolHandler)
}
