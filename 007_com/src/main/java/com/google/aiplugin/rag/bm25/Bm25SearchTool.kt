/*
 * Runs a BM25-ranked Lucene query for a list of terms over the code index on disk and reports the
 * matching project files. For each call, the handler checks that the indexer service is active and
 * opens the index directory fresh. It then builds an OR query over the file-name and contents
 * fields with CodeAnalyzer, takes the top hits and maps each one to a file id. Those ids are
 * filtered down to project files that may be shared, capped at MAX_RESULTS, published to the
 * searchResults flow for the UI and returned as JSON.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.search.SearchCodebaseToolHandler
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.rag.RagToolsProvider
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.isContextSharingDenied
import com.google.aiplugin.rag.internal.validFilesInProject
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.similarities.BM25Similarity
import org.apache.lucene.store.FSDirectory

class Bm25SearchTool : Tool<Bm25SearchTool.Args> {
  companion object {
    /**
     * Both fields are parsed from the same string, and each field's sub-query is SHOULD, so a file
     * that matches only by name or only by contents still qualifies. A match in both fields adds
     * to the score. For example, the terms ["getUser", "a:b"] become "getUser OR a\:b".
     */
    private fun buildSearchQuery(terms: List<String>, analyzer: Analyzer = CodeAnalyzer()): Query {
      val query = BooleanQuery.Builder()
      // Joining with OR lets any single term match. Each term is escaped so the classic parser
      // reads it as plain text, and a parse error is caught by the handler.
      val str = terms.joinToString(" OR ") { QueryParser.escape(it) }
      val nameQuery = QueryParser("vfile.name", analyzer).parse(str)
      query.add(nameQuery, BooleanClause.Occur.SHOULD)
      val contentQuery = QueryParser("vfile.contents", analyzer).parse(str)
      query.add(contentQuery, BooleanClause.Occur.SHOULD)
      return query.build()
    }
  }

  @Serializable
  data class Args(val terms: List<String>)

  override val name = "code_search"
  override val description =
      """code_search() searches an index of the user's code base, created using Lucene.
The index contains a field for the file name and one for its contents.
    
Use this tool when answering the user's query requires first searching through the codebase
in natural language. If you already know a specific symbol, you can use the `grep` tool instead.
When using this tool, if there are not enough results, consider widening the search terms
and search again. Once relevant files are found, use read_file tool to read those files
as appropriate.


Arguments:
  terms: List of string terms that should be present in the file content.

Returns up to 50 file paths that match the given query.""".trimIndent()

  override fun getDisplayText(args: Args): String {
    return "Searching the codebase"
  }

  class Handler(val context: ToolContext, val args: Args) : SearchCodebaseToolHandler {
    private val log = Logger.getInstance(Handler::class.java)

    override val terms: List<String> = args.terms
    /**
     * Private mutable backing for the read-only searchResults. It starts empty and is set once,
     * near the end of handle.
     */
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()

    /**
     * Opens the clicked file in a focused editor. Nothing happens if the path no longer resolves
     * on the local file system.
     */
    override val onResultClick: (SearchResult) -> Unit = { result ->
      LocalFileSystem.getInstance().findFileByPath(result.absoluteFilePath)?.let {
        FileEditorManager.getInstance(context.project).openTextEditor(OpenFileDescriptor(context.project, it), true)
      }
    }
    override suspend fun handle(): Response {
      // This check sits outside the try below, so a missing service surfaces as an exception here
      // rather than as an empty result.
      if (!Bm25IndexerService.getInstance().active) {
        log.warn("Bm25 Indexer is not active")
        return Response.error("code search is disabled", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
      // Any failure while opening or querying the index, including a query parse error, is logged
      // and gives an empty list, so the tool still returns success with no files. The directory
      // and reader are closed after each search.
      val fileIds = try {
        FSDirectory.open(Bm25IndexerService.getInstance().indexDirectory).use { dir ->
          DirectoryReader.open(dir).use { reader ->
            log.debug("Searching index version ${reader.version}, #docs ${reader.numDocs()}")
            val searcher = IndexSearcher(reader).apply {
              similarity = BM25Similarity()
            }
            val query = buildSearchQuery(args.terms)
            // Asks for 200 hits, four times MAX_RESULTS, because the project and sharing filters
            // below may drop some of them before the cap of 50 is applied.
            val hits = searcher.search(query, 200)
            // Hits arrive best score first, and that order is kept through the filters into both
            // outputs.
            hits.scoreDocs.map {
              with(Bm25IndexerServiceImpl) { searcher.getFileIdForDoc(it.doc) }
            }
          }

        }
      } catch (e: Exception) {
        log.warn("Error opening lucene index", e)
        listOf()
      }

      val files = validFilesInProject(fileIds, context.project).filterNot {
        isContextSharingDenied(it, context.project)
      }
      log.debug("Found ${fileIds.size} files overall, ${files.size} that are valid and inside the project")
      // The JSON result and the UI list are both capped at 50 from the same filtered list, so they
      // hold the same files in the same order.
      val result = RagSearchToolResult(files.map { it.path }.take(RagToolsProvider.MAX_RESULTS))
      val base = context.project.basePath
      _searchResults.value = files.take(RagToolsProvider.MAX_RESULTS).map {
        // With base "/p/proj" and path "/p/proj/src/A.kt", the display path is "src/A.kt". When
        // the base is null or the file lies outside it, the full path is kept.
        SearchResult(it.isDirectory, it.path, base?.let { b -> it.path.removePrefix("$b/") } ?: it.path)
      }
      return Response.success(Gson().toJson(result))
    }
  }

  /**
   * A new handler per call, so each call's result flow starts empty and is not shared with other
   * calls.
   */
  override fun createHandler(context: ToolContext, args: Args): Handler {
    return Handler(context, args)
  }
}
