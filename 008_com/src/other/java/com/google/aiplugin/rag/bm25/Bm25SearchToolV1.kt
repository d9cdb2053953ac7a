/*
 * Runs a Lucene code search for an agent tool. The search terms become a query over each file's
 * path and contents, and the results are reranked, capped, partly highlighted, published to a
 * state flow for the UI, reported as metrics and returned as a text response. The tool class
 * creates one Handler per call, and the Handler's handle() drives the whole flow using the
 * companion's query builder and metrics helper. Only the first maxResultsInResponse results get
 * matching text. When the response cannot hold every match, the full list goes to a JSONL file in
 * session storage.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.search.SearchCodebaseToolHandler
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.takeElementsNotExceedingCharsLimit
import com.google.aiplugin.agents.tools.search.writeJsonlV1
import com.google.aiplugin.lucene.queryparser.classic.QueryParser
import com.google.aiplugin.lucene.search.BooleanClause
import com.google.aiplugin.lucene.search.BooleanQuery
import com.google.aiplugin.lucene.search.Query
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.aiplugin.rag.internal.MatchingFile
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.reportRagToolError
import com.google.aiplugin.rag.internal.reportRagToolMetrics
import com.google.aiplugin.rag.processing.Bm25SearchResult
import com.google.aiplugin.rag.processing.RagReranker
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@ToolDescription(
  instructions =
    """
    Use this tool when answering the user's query requires first searching through the codebase
    in natural language. When using this tool, if there are not enough relevant results, consider widening the
    search terms and search again.
    """.trimIndent(),
  description =
    """
    The index is created by Lucene, and contains a field for the file name and one for its contents.
    """.trimIndent(),
  summary = "Searches an index of the user's code base",
)
@ToolResult(description = "Returns file paths that match the given query.")
class Bm25SearchToolV1(
  private val maxResults: Int = 1600,
  private val maxResultsInResponse: Int = 160,
) : Tool<Bm25SearchToolV1.Args> {

  /**
   * Each term becomes one OR alternative in the query, so a file needs to match only one of them.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "List of string terms that should be present in the file content.")
    val terms: List<String>
  )

  /**
   * Holds the state of a single call; searchResults starts empty and is set once, near the end of
   * handle().
   */
  class Handler(
    val context: ToolContext,
    val args: Args,
    val maxResults: Int,
    val maxResultsInResponse: Int,
  ) : SearchCodebaseToolHandler {
    private val logger = Logger.getInstance(Handler::class.java)
    override val terms: List<String> = args.terms
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()
    /**
     * Clicking a result navigates to its absolute path, not to the project-relative display path.
     */
    override val onResultClick: (SearchResult) -> Unit = { navigateToPath(context.project, it.absoluteFilePath) }

    override suspend fun handle(): Response {
      val indexer = RagIndexer.getInstance()
      // The type check returns an error response for any other indexer, and the smart cast lets
      // the code below use indexer as a Bm25Indexer.
      if (indexer !is Bm25Indexer) {
        logger.warn("Bm25 Indexer is not active")
        reportRagToolError("Bm25 Indexer is not active in code_search")
        return Response.error("code search is disabled", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }

      val start = System.currentTimeMillis()
      val query = buildSearchQuery(indexer, args.terms)
      val bm25Results = Bm25SearchTool.bm25Search(indexer, query, logger)
      // Cancellation is checked between the search and the reranking, and again after reranking,
      // so a cancelled call stops before the next costly step.
      Cancellation.checkCancelled()
      val rerankedResults = RagReranker.rerank(context.project, bm25Results)
      Cancellation.checkCancelled()
      // With the defaults, at most 1600 reranked results are kept, and only the first 160 of those
      // are passed on for highlighting.
      val resultsToSave = rerankedResults.take(maxResults)

      // get matching text of the first results to highlight
      val resultsToHighlight = resultsToSave.take(maxResultsInResponse)
      val highlightedResults = Bm25SearchTool.populateMatchingText(resultsToHighlight, indexer, query, logger)

      // Drops as many results as came back highlighted. For example, with 1000 saved and 160
      // highlighted, the other 840 are appended in their reranked order.
      val nonHighlightedResults = resultsToSave.drop(highlightedResults.size)
      val resultsWithMatchingText = highlightedResults + nonHighlightedResults

      // Builds a path-to-result map for later lookups and a MatchingFile list in result order,
      // inside a read action because it reads each virtual file's path.
      val (resultsByPath, allMatchingFiles) = readAction {
        val accResultsByPath = mutableMapOf<String, Bm25SearchResult>()
        val accAllMatchingFiles = mutableListOf<MatchingFile>()

        for (result in resultsWithMatchingText) {
          val path = result.virtualFile.path
          // If two results share a path, the map keeps the last one while the list keeps both
          // entries.
          accResultsByPath[path] = result
          accAllMatchingFiles.add(MatchingFile(path, result.matchingText))
        }

        accResultsByPath to accAllMatchingFiles
      }

      val result = RagSearchToolResult(allMatchingFiles)

      // A second read action resolves the directory flag and the project-relative path. When the
      // path has no result, it falls back to the path itself and isDirectory is false.
      val mapped = readAction {
        result.matchingFiles.map { matchingFile ->
          val result = resultsByPath[matchingFile.path]
          val vFile = result?.virtualFile
          SearchResult(
            vFile?.isDirectory ?: false,
            matchingFile.path,
            vFile?.let { projectRelativePath(it, context.project) } ?: matchingFile.path,
            matchingText = matchingFile.matchingText,
          )
        }
      }

      // The flow is set once with the complete list, so observers see a single update rather than
      // partial results.
      _searchResults.value = mapped

      // The measured time covers building the query through mapping the results, but not metrics
      // reporting or formatting the response.
      val millis = System.currentTimeMillis() - start

      reportMetrics(context.project, result.matchingFiles, resultsByPath, millis, indexer.numberOfIndexedDocs)

      return toResponse(result, context, maxResultsInResponse)
    }

    /**
     * Returns a fixed message when nothing matched. Otherwise it inlines as many matches as fit
     * and points to a file holding the rest.
     */
    private fun toResponse(
      searchResult: RagSearchToolResult,
      context: ToolContext,
      maxResultsInResponse: Int,
    ): Response {
      return if (searchResult.matchingFiles.isEmpty()) {
        Response.success("No matches found")
      } else {
        // The character limit on matching text is applied first, and the count cap second.
        // Whichever limit is tighter decides how many matches appear inline.
        val resultsInResponse =
          searchResult.matchingFiles
            .takeElementsNotExceedingCharsLimit { it.matchingText.length }
            .take(maxResultsInResponse)
        // The JSONL file is written only when some matches were cut. It holds every match, not
        // just the ones left out of the response.
        if (searchResult.matchingFiles.size > resultsInResponse.size) {
          val file = context.sessionStorage.writeJsonlV1("code_search", searchResult.matchingFiles, MatchingFile.serializer())
          Response.success(
            """
          There are ${searchResult.matchingFiles.size} matches. You can obtain the full list by reading the JSONL file
          $file
          which contains one match per line (file path and matching text if available).

          Here are the first ${resultsInResponse.size} matches:
          """
              .trimIndent() + "\n" + RagSearchToolResult(resultsInResponse).formatResponse()
          )
        } else Response.success(searchResult.formatResponse())
      }
    }

  }

  /**
   * The same name is the prefix of the JSONL file written in toResponse.
   */
  override val name: String = "code_search"
  override val icon: BasicToolIcon = BasicToolIcon.SEARCH

  @Nls
  override fun getRunningDisplayText(args: Args): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Search.running")
  }

  @Nls
  override fun getCompletedDisplayText(args: Args): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Search.completed")
  }

  override fun createHandler(context: ToolContext, args: Args): Handler {
    return Handler(context, args, maxResults, maxResultsInResponse)
  }

  /**
   * Returning null means that no handler is rebuilt from a stored response.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? = null

  companion object {
    /**
     * Puts the same OR expression into two SHOULD clauses, one for the path field and one for the
     * contents field. A file matches if either clause matches, and matching both raises its score.
     */
    private fun buildSearchQuery(indexer: Bm25Indexer, terms: List<String>): Query {
      val booleanQuery = BooleanQuery.Builder()

      // Add query for virtual file path
      val query = terms.joinToString(separator = " OR ") { QueryParser.escape(it) }
      val filePathQuery =
        QueryParser("vfile.path", indexer.analyzer).parse(query)
      booleanQuery.add(filePathQuery, BooleanClause.Occur.SHOULD)

      val contentQuery =
        QueryParser("vfile.contents", indexer.analyzer).parse(query)
      booleanQuery.add(contentQuery, BooleanClause.Occur.SHOULD)
      val builtQuery = booleanQuery.build()
      return builtQuery
    }

    /**
     * Counts generated and resource files among the results inside a read action, then reports
     * these counts with the total, the elapsed time and the number of indexed documents.
     */
    private suspend fun reportMetrics(
      project: Project,
      results: List<MatchingFile>,
      pathToFileMap: Map<String, Bm25SearchResult>,
      millis: Long,
      totalIndexedDocs: Int,
    ) {
      val (resourceCount, generatedFiles) = readAction {
        var resources = 0
        var generated = 0
        for (matchingFile in results) {
          // Entries with no mapped result or no virtual file are skipped, so they count toward the
          // total only.
          val vFile = (pathToFileMap[matchingFile.path] ?: continue).virtualFile ?: continue

          // A generated file is counted as generated only. The continue keeps it out of the
          // resource count, even if it sits under a resource folder.
          if (GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(vFile, project)) {
            generated++
            continue
          }

          if (isResourceFile(vFile)) {
            resources++
          }
        }

        resources to generated
      }
      reportRagToolMetrics(
        totalResults = results.size,
        resourceCount = resourceCount,
        generatedResults = generatedFiles,
        toolTimeInMs = millis,
        numberOfDocsInLastIndexing = totalIndexedDocs,
      )
    }

    /**
     * Tests the path by substring, so a path such as /app/src/main/res/layout/x.xml counts, and a
     * matching folder anywhere in the path also counts.
     */
    private fun isResourceFile(vFile: VirtualFile): Boolean {
      val path = vFile.path
      return path.contains("/res/") || path.contains("/resources/") || path.contains("/assets/")
    }
  }
}
