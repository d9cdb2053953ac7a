/*
 * Runs an agent's code search as a Lucene query over the project index and returns the matching
 * files. Handler.handle checks that the active RagIndexer is a Bm25Indexer, then builds a query
 * from the terms and runs bm25Search inside a read action. The hits come back as a map from
 * virtual-file id to preview text. They are turned into project files, cut to 50, published on
 * searchResults and serialized to JSON. withMatchingText, copied from the tool into each handler,
 * decides whether previews are computed and whether the JSON carries them or only paths.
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
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.aiplugin.rag.internal.MatchingFile
import com.google.aiplugin.rag.internal.OldRagSearchToolResult
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.id
import com.google.aiplugin.rag.internal.reportRagToolError
import com.google.aiplugin.rag.internal.reportRagToolMetrics
import com.google.aiplugin.rag.lucene.getVersion
import com.google.aiplugin.rag.lucene.getVirtualFileIdForDoc
import com.google.aiplugin.rag.processing.findVirtualFileById
import com.google.gson.Gson
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.highlight.Highlighter
import org.apache.lucene.search.highlight.NullFragmenter
import org.apache.lucene.search.highlight.QueryScorer
import org.apache.lucene.search.highlight.SimpleHTMLFormatter
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.VisibleForTesting

@ToolDescription(
  summary = "Searches an index of the user's code base",
  description =
    "The index is created by Lucene, and contains a field for the file name and one for its contents.",
  instructions =
    """
    Use this tool when answering the user's query requires first searching through the codebase
    in natural language. When using this tool, if there are not enough results, consider widening the
    search terms and search again. Once relevant files are found, use read_file tool to read those files
    as appropriate.
  """.trimIndent(),
)
@ToolResult("Returns up to 50 file paths that match the given query.")
internal open class Bm25SearchTool(@VisibleForTesting var withMatchingText: Boolean = false) : Tool<Bm25SearchTool.Args> {

  override val name: String = "code_search"
  override val icon: BasicToolIcon = BasicToolIcon.SEARCH

  /**
   * One handler serves one tool call; its searchResults flow lets observers show the hits once
   * handle has run.
   */
  class Handler(val context: ToolContext, val args: Args, private val withMatchingText: Boolean) :
    SearchCodebaseToolHandler {
    private val logger = logger<Handler>()

    override val terms: List<String> = args.terms
    /**
     * Written only by handle; until then observers see the empty list.
     */
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()

    override val onResultClick: (SearchResult) -> Unit = { navigateToPath(context.project, it.absoluteFilePath) }

    override suspend fun handle(): Response {
      val indexer = RagIndexer.getInstance()
      // A null or non-BM25 indexer ends the call with an error response before any query is built.
      if (indexer !is Bm25Indexer) {
        logger.warn("Bm25 Indexer is not active")
        reportRagToolError("Bm25 Indexer is not active in code_search")
        return Response.error("code search is disabled", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
      // The start time is taken inside the read action, so the reported duration leaves out any
      // wait for read access.
      return readAction {
        val start = System.currentTimeMillis()

        val query = indexer.buildSearchQuery(args.terms)
        val files = indexer.bm25Search(query, logger, withMatchingText)
        // These cancellation checks let an abandoned call stop between the index search, the file
        // lookup and building the response.
        Cancellation.checkCancelled()
        // runBlockingCancellable lets the suspending projectFiles run inside this non-suspending
        // block; take(50) enforces the limit stated in the ToolResult annotation.
        val projectFiles = runBlockingCancellable { projectFiles(context.project, files) }.take(50)
        Cancellation.checkCancelled()

        val searchResults =
          projectFiles.map {
            SearchResult(
              it.isDirectory,
              it.path,
              it.projectRelativePath(context.project),
              preview = files.getOrDefault(it.id(), ""),
            )
          }
        val matchingFiles = searchResults.map { MatchingFile(it.absoluteFilePath, it.preview) }
        val result = RagSearchToolResult(matchingFiles)
        // The list is assigned once, fully built, so observers never see a partial result.
        _searchResults.value = searchResults
        reportMetrics(result.matchingFiles.size, System.currentTimeMillis() - start, indexer.numberOfIndexedDocs)
        // With matching text the JSON holds paths with previews; otherwise it holds only the list
        // of paths.
        if (withMatchingText) {
          Response.success(Gson().toJson(result))
        } else {
          Response.success(Gson().toJson(OldRagSearchToolResult(result.matchingFiles.map { it.path })))
        }
      }
    }
  }

  @Serializable
  data class Args(
    @ToolArgument(
      description = "List of string terms that should be present in the file content."
    )
    val terms: List<String>, // Search in both file path and content
  )

  @Nls
  override fun getRunningDisplayText(args: Args): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Search.running")
  }

  @Nls
  override fun getCompletedDisplayText(args: Args): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Search.completed")
  }

  override fun createHandler(context: ToolContext, args: Args): Handler {
    return Handler(context, args, withMatchingText)
  }

  /**
   * Returns null, so past calls are never rebuilt as handlers.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? = null

  companion object {
    private fun Bm25Indexer.buildSearchQuery(terms: List<String>): Query {
      val booleanQuery = BooleanQuery.Builder()
      // With no terms there is nothing to parse, and the empty query matches no documents.
      if (terms.isEmpty()) return booleanQuery.build()

      // Escaping makes Lucene operator characters in a term literal, and OR means any term can
      // match; terms ["foo", "a+b"] become "foo OR a\+b".
      val query = terms.joinToString(" OR ") { QueryParser.escape(it) }
      // The same string is parsed against both the path and contents fields; both clauses are
      // SHOULD, so a hit in either field matches and hits in both score higher.
      val filePathQuery = QueryParser("vfile.path", analyzer).parse(query)
      booleanQuery.add(filePathQuery, BooleanClause.Occur.SHOULD)
      val contentQuery = QueryParser("vfile.contents", analyzer).parse(query)
      booleanQuery.add(contentQuery, BooleanClause.Occur.SHOULD)

      return booleanQuery.build()
    }

    private fun reportMetrics(matchingFiles: Int, duration: Long, totalIndexedDocs: Int) {
      reportRagToolMetrics(matchingFiles, 0, 0, duration, totalIndexedDocs)
    }

    /** Queries the index for the given string, and returns the matching files. */
    internal fun Bm25Indexer.bm25Search(
      query: Query,
      logger: Logger? = null,
      withMatchingText: Boolean = false,
    ): Map<Int, String> {
      return try {
        // The reader stays open until the map is built, because stored fields and highlighting are
        // read inside this block.
        openIndexReader().use { index ->
          logger?.debug("Searching index version ${index.getVersion()}, #docs ${index.numDocs()}")
          val searcher = IndexSearcher(index)
          // Scores come from the indexer's own similarity rather than the IndexSearcher default.
          searcher.similarity = similarity

          // Up to 200 hits are fetched here; the handler keeps at most 50 of them afterwards.
          val maxHits = 200
          val highlighter =
            if (withMatchingText) {
              // Empty tags keep fragments as plain text, the scorer only weighs matches in the
              // contents field, and NullFragmenter treats each scored line as a single fragment.
              Highlighter(SimpleHTMLFormatter("", ""), QueryScorer(query, index, "vfile.contents")).apply {
                this.textFragmenter = NullFragmenter()
              }
            } else {
              null
            }
          // Hits whose stored fields give no file id are dropped; associateWith keeps score order
          // and collapses repeated ids into one key.
          searcher
            .search(query, maxHits)
            .scoreDocs
            .mapNotNull { doc -> searcher.storedFields().getVirtualFileIdForDoc(doc.doc) }
            .associateWith { vfId ->
              if (highlighter == null) return@associateWith ""
              // A file that can no longer be found still appears as a match, with an empty
              // preview.
              val file = vfId.findVirtualFileById(logger) ?: return@associateWith ""
              val text = VirtualFileUtil.readText(file)
              // Each non-blank line is scored on its own and lines with no match are skipped;
              // matches "val x = foo()" and "foo.bar()" give "val x = foo() ... foo.bar()", cut to
              // 200 characters.
              buildList {
                  text.lines().filterNot { it.isBlank() }.forEach { line ->
                    highlighter.getBestFragment(analyzer, "vfile.contents", line)?.trim()?.let { add(it) }
                  }
                }
                .joinToString(" ... ")
                .take(200)
            }
        }
      } catch (e: Exception) {
        // Control-flow exceptions skip logging and reporting, but every caught exception ends with
        // the empty map.
        if (e !is ControlFlowException) {
          logger?.warn("Error opening lucene index", e)
          // The report names the indexer class and version, or "no indexer info" when no indexer
          // is available.
          val indexName =
            RagIndexer.getInstance()?.let { "${it::class.java.simpleName} ${it.version}" } ?: "no indexer info"
          reportRagToolError(indexName + "\nError opening lucene index", e)
        }
        emptyMap()
      }
    }
  }
}
