/*
 * Renders a codebase search tool call by wrapping SimpleToolCall. It reads the handler's search
 * results as Compose state, so the view recomposes as they change. The result count goes into the
 * secondary text, and the body lists the results under the search terms or says none were found.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.aiplugin.agents.tools.search.SearchCodebaseToolHandler

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

/**
 * Shows the details of a search_codebase call.
 */
@Composable
fun SearchCodebaseToolCall(
    toolCall: ComposeChunk.ToolCall<*>,
    toolHandler: SearchCodebaseToolHandler,
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to the handler's results and triggers recomposition on each new
    // emission.
    val searchResults by toolHandler.searchResults.collectAsState()

    SimpleToolCall(
        toolCall,
        modifier,
        secondaryText = {
            if (searchResults.isNotEmpty()) {
                // Hidden when the list is empty; one item reads "1 result", three read "3
                // results".
                Text(searchResults.size.toString() + " result" + if (searchResults.size > 1) "s" else "", style = JewelTheme.typography.medium)
            }
        },
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            if (searchResults.isNotEmpty()) {
                // The terms are joined with commas, so ["foo", "bar"] reads "Results for foo,
                // bar".
                Text("Results for " + toolHandler.terms.joinToString(", "), style = JewelTheme.typography.medium)
                Spacer(modifier = Modifier.height(4.dp))

                // Each clicked result is passed straight to the handler's onResultClick.
                SearchResultsToolCall(searchResults, {
                    toolHandler.onResultClick.invoke(it)
                })
            } else {
                // Shown whenever the collected list is empty.
                InfoText("No results for " + toolHandler.terms.joinToString(", "))
            }
        }
    }
}
