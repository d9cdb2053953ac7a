package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.ToolHandler
import kotlinx.coroutines.flow.StateFlow

/** One hit of a search tool: a file or folder (its path, and its path in the project), with the line and text found there. */
data class SearchResult(
  val isDirectory: Boolean,
  val absoluteFilePath: String,
  val projectRelativeFilePath: String,
  val line: Int = -1,
  val preview: String = "",
)

/** The handler of a search tool call whose hits the chat lists ([searchResults]); a click on a file hit calls [onResultClick]. */
interface SearchResultsToolHandler : ToolHandler {
  val searchResults: StateFlow<List<SearchResult>>

  val onResultClick: (SearchResult) -> Unit
}

/** The handler of a code search: its hits for the [terms] it was given. */
interface SearchCodebaseToolHandler : SearchResultsToolHandler {
  val terms: List<String>
}
