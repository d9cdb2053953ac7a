/*
 * Declares the agent-facing "grep" tool. Its annotations describe the call and its result to the
 * model, and the display-text methods fill localized running and completed messages with the
 * pattern. createHandler picks the handler that does the search. Both handler choices get the same
 * result and snippet caps, which match the 100-item and 100-character limits stated in the result
 * description.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.search.GrepFilesToolHandler
import com.google.aiplugin.agents.tools.search.GrepToolArgs
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.aiplugin.rag.internal.RagIndexer
import org.jetbrains.annotations.Nls

@ToolResult(
  description =
    "Returns a JSON array of objects containing the absolute paths\n" +
      "to files that contain text matching the given pattern, and the\n" +
      "matching text. Only a maximum of 100 are returned.\n" +
      "For each match, only the first 100 characters of\n" +
      "the matching text are returned."
)
@ToolDescription(
  summary =
    "Finds files in the project containing the given pattern, using both exact regex matching " +
      "and BM25-based search for query terms.",
  instructions =
    "Use this tool when searching for (complex) regular expression patterns. If you need to " +
      "search for a literal string or an uncertain symbol, or if you are unsure whether the " +
      "pattern is a valid regular expression, consider using the `code_search` tool instead.",
)
class Bm25GrepTool : Tool<GrepToolArgs> {
  override val name = "grep"

  override val icon: BasicToolIcon
    get() = BasicToolIcon.SEARCH

  @Nls
  override fun getRunningDisplayText(args: GrepToolArgs): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Grep.running", args.pattern)
  }

  @Nls
  override fun getCompletedDisplayText(args: GrepToolArgs): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Grep.completed", args.pattern)
  }

  /**
   * Checks the shared RagIndexer instance on every call. Only when it is a Bm25Indexer is BM25
   * combined with regex grep; otherwise the search falls back to regex-only grep with the same
   * limits.
   */
  override fun createHandler(context: ToolContext, args: GrepToolArgs): GrepFilesToolHandler {
    val indexer = RagIndexer.getInstance()
    return if (indexer is Bm25Indexer) {
      Bm25GrepFilesToolHandler(
        indexer,
        context,
        args,
        maxResultsToReturn,
        maxResultsSnippetLength,
      )
    } else {
      // Fallback
      GrepFilesToolHandler(
        context,
        args,
        maxResultsToReturn,
        maxResultsSnippetLength,
      )
    }
  }

  companion object {
    /**
     * These values are repeated in the ToolResult text above, so changing either one means
     * updating that description.
     */
    private const val maxResultsToReturn = 100
    private const val maxResultsSnippetLength = 100
  }
}
