/*
 * Shows a search tool step in the timeline. Finished, error-free steps become a collapsible card
 * with a result count. The card's body lists each match as a path, and clicking a file path passes
 * that result to the presenter's openResult. Other steps return early as a single line.
 */
package com.google.studiobot.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.SearchResultsToolPayloadPresenter
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text

@Composable
internal fun SearchResultsToolUi(
  uiState: CustomToolUiState.SearchResults,
  presenter: SearchResultsToolPayloadPresenter,
) {

  // Because of this early return, the collapse state below is only remembered once the step is
  // done without error.
  when (uiState.isError() || uiState.status != StepStatus.DONE) {
    // Failed or unfinished searches are shown as a single line
    true -> {
      SingleLineCustomToolCall(uiState.title, SmlIconsCompose.ToolCalls.generic)
      return
    }
    false -> {}
  }
  // The card starts collapsed, and rememberSaveable keeps the user's choice across recomposition
  // and saved-state restore.
  var isCollapsed by rememberSaveable { mutableStateOf(true) }
  val searchResults = uiState.results
  // Terms such as ["foo", "bar"] become "foo, bar" for the heading or the empty message.
  val terms = uiState.terms.joinToString(", ")
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SimpleToolCallUi(
      titleCreator = { isInCall ->
        ToolIconAndTitle(uiState.icon, uiState.title, isInCall, Modifier.weight(1f, fill = false), true)
      },
      isCollapsed = isCollapsed,
      toggleIsCollapsed = { isCollapsed = it },
      simpleTitleMetaInfo =
        @Composable {
          if (searchResults.isNotEmpty()) {
            // Three results read "3 results" and one reads "1 result"; with none the meta info
            // stays blank.
            val plural = if (searchResults.size > 1) "s" else ""
            Text("${searchResults.size} result$plural", style = JewelTheme.typography.medium)
          }
        },
      body =
        @Composable {
          Column(
            modifier =
              Modifier.fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
          ) {
            if (searchResults.isNotEmpty()) {
              Text(text = "Results for $terms", style = JewelTheme.typography.medium)
              Spacer(Modifier.height(4.dp))
              SearchResultsList(searchResults) { presenter.openResult(it) }
            } else {
              InfoText(text = "No results for $terms")
            }
          }
        },
    )
  }
}

@Composable
private fun SearchResultsList(
  searchResults: List<CustomToolUiState.SearchResult>,
  onResultClick: (CustomToolUiState.SearchResult) -> Unit,
) {
  // Nothing in the list can be text-selected.
  DisableSelection {
    Column {
      for (result in searchResults) {
        val pathWithLine =
          if (result.line > 0) {
            "${result.projectRelativeFilePath}:${result.line}"
          } else {
            result.projectRelativeFilePath
          }
        // Directory entries are plain text, so onResultClick only ever receives file results.
        if (result.isDirectory) {
          InfoText(pathWithLine, modifier = Modifier.padding(vertical = 2.dp))
        } else {
          Column(modifier = Modifier.padding(vertical = 4.dp)) {
            Link(
              pathWithLine,
              onClick = { onResultClick(result) },
              textStyle = JewelTheme.typography.medium,
              overflow = TextOverflow.Ellipsis,
            )
            // The preview is cut to 200 characters before trimming, so the shown text can be
            // shorter than 200 and is kept to one ellipsized line.
            if (!result.preview.isNullOrBlank()) {
              InfoText(
                result.preview.take(200).trim(),
                modifier = Modifier.padding(start = 12.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
              )
            }
          }
        }
      }
    }
  }
}
