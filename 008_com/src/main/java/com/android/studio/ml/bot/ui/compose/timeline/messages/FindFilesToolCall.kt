/*
 * Shows a file-search tool call as a SimpleToolCall whose header shows a result count and whose
 * body lists the results, with clicks passed back to the handler's onResultClick. Both parts read
 * the same collected searchResults state, so they change together as the handler publishes
 * results.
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
import com.google.aiplugin.agents.tools.search.SearchResultsToolHandler
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

@Composable
fun FindFilesToolCall(
  toolCall: ComposeChunk.ToolCall<*>,
  toolHandler: SearchResultsToolHandler,
  modifier: Modifier = Modifier
) {
  // Collecting the flow as state makes the composable recompose whenever the handler emits a new
  // result list.
  val searchResults by toolHandler.searchResults.collectAsState()

  SimpleToolCall(
    toolCall = toolCall,
    modifier = modifier,
    secondaryText = {
      if (searchResults.isNotEmpty()) {
        // With 1 result this reads "1 result", and with 3 it reads "3 results"; an empty list
        // shows no label.
        val resultLabel = "${searchResults.size} result${if (searchResults.size > 1) "s" else ""}"
        Text(text = resultLabel, style = JewelTheme.Companion.typography.medium)
      }
    },
    toolContent = {
      Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        if (searchResults.isNotEmpty()) {
          SearchResultsToolCall(
            searchResults,
            onResultClick = { toolHandler.onResultClick.invoke(it) }
          )
        } else {
          // An empty list shows this message in the body instead of an empty results list.
          InfoText("No results")
        }
      }
    }
  )
}
