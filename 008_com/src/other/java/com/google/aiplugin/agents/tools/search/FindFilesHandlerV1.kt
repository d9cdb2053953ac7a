/*
 * Hands the search to FindFilesTool.findFiles, capped at 100 results and limited to the optional
 * directory. It then publishes all the results to the state flow at once and returns the tool's
 * formatted text, and a click on a result navigates to that result's path and line.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FindFilesHandlerV1(val context: ToolContext, val args: FindFilesArgsV1) :
  SearchCodebaseToolHandler {
  override val terms: List<String> = listOf(args.query)

  private val _searchResults = MutableStateFlow<List<SearchResult>>(listOf())
  override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()

  override suspend fun handle(): Response {
    val foundFiles =
      FindFilesTool.findFiles(
        context.permissions,
        args.query,
        context.project,
        maxResults = 100,
        searchPath = args.directory
      )
    // Replaces the whole list in one step after the search ends, so observers see nothing until
    // then.
    _searchResults.value =
      foundFiles.map {
        SearchResult(it.isDirectory, it.path, it.projectRelativePath(context.project))
      }

    return Response.success(FindFilesTool.formatResponse(foundFiles))
  }

  /**
   * Passes the result's line along with its path to navigateToPath.
   */
  override val onResultClick: (SearchResult) -> Unit = { navigateToPath(context.project, it.absoluteFilePath, it.line) }
}
