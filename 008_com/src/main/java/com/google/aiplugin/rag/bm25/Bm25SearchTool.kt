/*
 * Runs the "code_search" agent tool, which performs a BM25 keyword search over a Lucene index of
 * project files and returns matching paths with short highlighted snippets. Handler.run checks
 * that the active indexer is a Bm25Indexer and builds an OR query over the file path and contents
 * fields. It then searches the index, reranks the hits, caps them, and computes snippets for the
 * first maxResultsInResponse results. Finally it stores SearchResults in the step payload, reports
 * metrics and formats a text response. If that response would be truncated, the full list is also
 * written to a JSONL file in session storage. The companion object holds the stateless search,
 * highlighting and reporting helpers, and each of them opens its own index reader.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.takeElementsNotExceedingCharsLimit
import com.google.aiplugin.agents.tools.search.writeJsonl
import com.google.aiplugin.lucene.queryparser.classic.QueryParser
import com.google.aiplugin.lucene.search.BooleanClause
import com.google.aiplugin.lucene.search.BooleanQuery
import com.google.aiplugin.lucene.search.IndexSearcher
import com.google.aiplugin.lucene.search.Query
import com.google.aiplugin.lucene.search.highlight.Highlighter
import com.google.aiplugin.lucene.search.highlight.NullFragmenter
import com.google.aiplugin.lucene.search.highlight.QueryScorer
import com.google.aiplugin.lucene.search.highlight.SimpleHTMLFormatter
import com.google.aiplugin.rag.internal.MatchingFile
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.reportRagToolError
import com.google.aiplugin.rag.internal.reportRagToolMetrics
import com.google.aiplugin.rag.lucene.getVersion
import com.google.aiplugin.rag.lucene.getVirtualFileIdForDoc
import com.google.aiplugin.rag.processing.Bm25SearchResult
import com.google.aiplugin.rag.processing.RagReranker
import com.google.aiplugin.rag.processing.findVirtualFileById
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.vfs.VirtualFile
import java.io.InputStreamReader
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.VisibleForTesting

@ToolDescription(
  summary = "Searches an index of the user's code base",
  description =
    "The index is created by Lucene, and contains a field for the file name and one for its contents.",
  instructions =
    """Use this tool when answering the user's query requires first searching through the codebase
in natural language. When using this tool, if there are not enough relevant results, consider widening the
search terms and search again.""",
  examples = [],
)
/**
 * maxResults caps how many reranked hits are kept and saved, while maxResultsInResponse caps both
 * how many get a highlighted snippet and how many appear inline in the response.
 */
@ToolResult(description = "Returns file paths that match the given query.")
open class Bm25SearchTool(
  private val maxResults: Int = 1600,
  private val maxResultsInResponse: Int = 160,
) : Tool<Bm25SearchTool.Args> {

  /**
   * This name is also used as the file-name argument when the full match list is written to JSONL.
   */
  override val name = "code_search"
  override val serializationId = "SearchCodebasePayload_Bm25SearchTool_v1"

  /**
   * Each term is escaped and the terms are OR-joined, so a file matching any single term can be
   * returned.
   */
  @Serializable
  @SerialName("Bm25SearchArgs")
  data class Args(
    @ToolArgument(
      description = "List of string terms that should be present in the file content.",
    )
    val terms: List<String>,
  )

  /**
   * run() installs a SearchCodebasePayload built from args, and later casts the payload back to
   * that type to attach results, so this serializer must match it.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SearchCodebasePayload.serializer()

  /**
   * A new Handler is created per tool call, carrying the tool's result limits.
   */
  override fun createHandler(context: ToolContext, args: Args) =
    Handler(context, args, maxResults, maxResultsInResponse)

  class Handler(
    val context: ToolContext,
    val args: Args,
    val maxResults: Int,
    val maxResultsInResponse: Int,
  ) : ToolHandler {
    private val logger = Logger.getInstance(Handler::class.java)

    /**
     * Runs in this order: query, search, rerank, cap, highlight, convert, store, report, respond;
     * cancellation is checked between the costly stages.
     */
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      val payload = SearchCodebasePayload(args)
      step.updatePayload(payload)
      val indexer = RagIndexer.getInstance()
      // A null indexer also fails this check, so the step gets an error response and nothing is
      // searched.
      if (indexer !is Bm25Indexer) {
        logger.warn("Bm25 Indexer is not active")
        reportRagToolError("Bm25 Indexer is not active in code_search")
        step.setResponse(
          Response.error("code search is disabled", ToolExecutionStatus.ERROR_OCCURRED)
        )
        return
      }
      val start = System.currentTimeMillis()
      val query: Query = buildSearchQuery(indexer, args.terms)
      // bm25Search returns an empty list instead of throwing on index errors, so a failed search
      // ends up as the "No matches found" response.
      val bm25Results: List<Bm25SearchResult> = bm25Search(indexer, query, logger)
      // Check for cancellation before each expensive step
      Cancellation.checkCancelled()
      val rerankedResults = RagReranker.rerank(context.project, bm25Results)
      Cancellation.checkCancelled()
      // Example: with 2000 reranked hits, 1600 are kept, the first 160 get snippets, and the
      // remaining 1440 keep the placeholder text.
      val resultsToSave = rerankedResults.take(maxResults)
      val resultsToHighlight = resultsToSave.take(maxResultsInResponse)
      val highlightedResults: List<Bm25SearchResult> =
        populateMatchingText(resultsToHighlight, indexer, query, logger)
      val nonHighlightedResults: List<Bm25SearchResult> =
        resultsToSave.drop(highlightedResults.size)
      // populateMatchingText maps one-to-one, so putting highlighted results first and then the
      // dropped tail keeps the reranked order.
      val resultsWithHighlighting: List<Bm25SearchResult> = highlightedResults + nonHighlightedResults
      // Paths are read inside a read action; if two results share a path, the map keeps the later
      // one while the list keeps both.
      val (resultsByPath, allMatchingFiles) = readAction {
        val resultsByPath = mutableMapOf<String, Bm25SearchResult>()
        val allMatchingFiles = ArrayList<MatchingFile>(resultsWithHighlighting.size)
        for (result in resultsWithHighlighting) {
          resultsByPath[result.virtualFile.path] = result
          allMatchingFiles.add(MatchingFile(result.virtualFile.path, result.matchingText))
        }
        resultsByPath to allMatchingFiles
      }
      val finalResult = RagSearchToolResult(allMatchingFiles)
      // A path missing from the map falls back to itself as the relative path, and the entry is
      // treated as not a directory.
      val searchResults = readAction {
        finalResult.matchingFiles.map { entry ->
          val virtualFile = resultsByPath[entry.path]?.virtualFile
          SearchResult(
            isDirectory = virtualFile?.isDirectory ?: false,
            virtualFileIdOrPath = entry.path,
            relativePath = virtualFile?.let { projectRelativePath(virtualFile, context.project) }
              ?: entry.path,
            description = entry.matchingText,
          )
        }
      }

      // The cast relies on the SearchCodebasePayload installed at the start of run().
      step.updatePayload { searchCodebasePayload ->
        (searchCodebasePayload as SearchCodebasePayload).searchResults = searchResults
      }

      // The elapsed time covers the stages from query building through result conversion, but not
      // metrics reporting or response formatting.
      val millis = System.currentTimeMillis() - start
      reportMetrics(
        context.project,
        finalResult.matchingFiles,
        resultsByPath,
        millis,
        indexer.getNumberOfIndexedDocs()
      )
      step.setResponse(toResponse(finalResult, context, maxResultsInResponse))
    }

    /**
     * Builds the tool's text response and decides whether the full list must be offloaded to a
     * file.
     */
    private fun toResponse(
      result: RagSearchToolResult,
      context: ToolContext,
      maxResultsInResponse: Int,
    ): Response {
      if (result.matchingFiles.isEmpty()) {
        return Response.success(NO_MATCH_FOUND)
      }
      // The helper trims the list by the length of each matchingText, and the result is then also
      // capped by count.
      val resultsInResponseCharLimit = result.matchingFiles.takeElementsNotExceedingCharsLimit { it.matchingText.length }
      val resultsInResponseList = resultsInResponseCharLimit.take(maxResultsInResponse)
      // Example: with 300 matches where 160 fit the limits, all 300 are written to JSONL, and the
      // response states 300 matches and lists the first 160.
      return if (result.matchingFiles.size>resultsInResponseList.size) {
        val file: Path = writeJsonl(
          context.sessionStorage,
          "code_search",
          result.matchingFiles,
          MatchingFile.serializer(),
        )
        Response.success(
          """
          There are ${result.matchingFiles.size} matches. You can obtain the full list by reading the JSONL file
          $file
          which contains one match per line (file path and matching text if available).

          Here are the first ${resultsInResponseList.size} matches:
          """.trimIndent() +
            "\n${RagSearchToolResult(resultsInResponseList).formatResponse()}"
        )
      } else {
        Response.success(result.formatResponse())
      }
    }
  }

  companion object {
    @VisibleForTesting const val NO_MATCH_FOUND = "No matches found"

    /**
     * Placeholder text for results whose snippet has not been computed or could not be computed.
     */
    private const val MATCHING_TEXT_NOT_POPULATED: String = ""

    /**
     * Joins the highlighted fragments of successive matching lines into one snippet.
     */
    private const val HIGHLIGHT_LINE_SEPARATOR = " .. "

    /**
     * Each term is escaped so Lucene syntax characters are matched literally; for example
     * ["foo","a:b"] becomes "foo OR a\:b". That string is parsed once for the path field and once
     * for the contents field, and both clauses are SHOULD, so a match in either field is enough.
     */
    private fun buildSearchQuery(indexer: Bm25Indexer, terms: List<String>): Query {
      val booleanQuery = BooleanQuery.Builder()
      // With no terms there is nothing to parse, and the empty query matches no documents.
      if (terms.isEmpty()) return booleanQuery.build()
      val query = terms.joinToString(" OR ") { QueryParser.escape(it) }
      booleanQuery.add(
        QueryParser("vfile.path", indexer.analyzer).parse(query),
        BooleanClause.Occur.SHOULD
      )
      booleanQuery.add(
        QueryParser("vfile.contents", indexer.analyzer).parse(query),
        BooleanClause.Occur.SHOULD
      )
      return booleanQuery.build()
    }

    /**
     * Classifies each result at most once: a generated source takes precedence over a resource,
     * and results missing from the map are skipped.
     */
    private suspend fun reportMetrics(
      project: Project,
      results: List<MatchingFile>,
      pathToFileMap: Map<String, Bm25SearchResult>,
      millis: Long,
      totalIndexedDocs: Int,
    ) {
      var resourceCount = 0
      var generatedFiles = 0

      readAction {
        results.forEach { matchingFile ->
          val result = pathToFileMap[matchingFile.path] ?: return@forEach
          val vFile = result.virtualFile ?: return@forEach

          if (GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(vFile, project)) {
            ++generatedFiles
          } else if (isResourceFile(vFile)) {
            ++resourceCount
          }
        }
      }

      reportRagToolMetrics(
        results.size,
        resourceCount,
        generatedFiles,
        millis,
        totalIndexedDocs
      )
    }

    /**
     * Uses a plain substring test on the absolute path, so for example
     * /app/src/main/res/layout/a.xml counts as a resource.
     */
    private fun isResourceFile(vFile: VirtualFile): Boolean {
      return vFile.path.contains("/res/") ||
        vFile.path.contains("/resources/") ||
        vFile.path.contains("/assets/")
    }

    /**
     * Returns null for directories, binary files or any non-cancellation error, otherwise a
     * snippet of at most 200 characters built from the first lines that contain query terms. Each
     * line is highlighted on its own against the contents field, using a reader opened just for
     * this call.
     */
    internal suspend fun getMatchingText(indexer: Bm25Indexer,
                                query: Query,
                                virtualFile: VirtualFile,
                                logger: Logger?): String? {
      try {
        return readAction {
          if (virtualFile.isDirectory || virtualFile.fileType.isBinary) {
            return@readAction null
          }

          indexer.openIndexReader().use {
            val queryScorer = QueryScorer(query, it, "vfile.contents")
            // Empty pre and post tags mean the fragment is returned as plain text with no markup
            // around the matched terms.
            val formatter = SimpleHTMLFormatter("", "")
            val highlighter = Highlighter(formatter, queryScorer)

            // do not fragment text, get the full highlighted chunk
            highlighter.textFragmenter = NullFragmenter()

            val highlightBuilder = StringBuilder(200)
            processFilePartially(virtualFile) { line ->
              if (line.isBlank()) {
                return@processFilePartially true
              }

              // Null means this line holds no scoring term for the query, so the line contributes
              // nothing.
              val highlightedFragment: String? =
                highlighter.getBestFragment(indexer.analyzer, "vfile.contents", line)
              highlightedFragment?.let {
                // The separator goes before every fragment except the first; once the builder
                // reaches 200 characters, scanning stops.
                if (highlightBuilder.isNotEmpty()) {
                  highlightBuilder.append(HIGHLIGHT_LINE_SEPARATOR)
                }
                if (highlightBuilder.length >= 200) {
                  // Stop scanning more lines for space reasons
                  return@processFilePartially false
                }
                highlightBuilder.append(it.trim())
              }

              true
            }

            // A fixed message is returned when no scanned line produced a fragment, and the final
            // take(200) cuts any overflow from the last appended fragment.
            if (highlightBuilder.isEmpty()) {
              "(Scanned first 1000 lines; No matches found. Skipping further scan)"
            } else {
              highlightBuilder.toString().take(200)
            }
          }
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        reportBm25SearchException(e, "Error getting search highlight", logger)
        return null
      }
    }

    /**
     * Computes snippets one result at a time, in order, and the output has the same size as the
     * input.
     */
    internal suspend fun populateMatchingText(
      results: List<Bm25SearchResult>,
      indexer: Bm25Indexer,

      query: Query,
      logger: Logger?,
    ): List<Bm25SearchResult> {
      return results.map {
        it.copy(
          matchingText =
            getMatchingText(indexer, query, it.virtualFile, logger) ?: MATCHING_TEXT_NOT_POPULATED
        )
      }
    }

    /**
     * Fetches the top 6400 scored documents, independent of the handler's caps, which apply only
     * after reranking. Each document's stored file id is resolved to a VirtualFile inside a read
     * action, and documents without an id or a resolvable file are dropped. Any exception is
     * reported and yields an empty list.
     */
    internal suspend fun bm25Search(indexer: Bm25Indexer,
                                   query: Query,
                                   logger: Logger? = null): List<Bm25SearchResult> {
      try {
        indexer.openIndexReader().use { indexReader ->
          logger?.debug(
            "Searching index version ${indexReader.getVersion()}, #docs ${indexReader.numDocs()}"
          )
          val indexSearcher = IndexSearcher(indexReader)
          // The searcher uses the indexer's own similarity so that scores follow the same model
          // the index was built with.
          indexSearcher.setSimilarity(indexer.getSimilarity())

          // Maximum number of documents retrieved from the index
          val maxResults = 64 * 100
          val scoreDocs: List<Bm25SearchResult> =
            indexSearcher
              .search(query, maxResults)
              .scoreDocs
              .mapNotNull { doc ->
                readAction {
                  val storedFields = indexSearcher.storedFields()
                  val virtualFileId = getVirtualFileIdForDoc(storedFields, doc.doc)
                  if (virtualFileId != null) {
                    val virtualFile =
                      findVirtualFileById(
                        virtualFileId,
                        logger,
                      )
                        ?: return@readAction null
                    Bm25SearchResult(virtualFile, doc.score, MATCHING_TEXT_NOT_POPULATED)
                  } else {
                    null
                  }
                }
              }
          return scoreDocs
        }
      } catch (ex: Exception) {
        reportBm25SearchException(ex, "Error during BM25 search", logger)
        return emptyList()
      }
    }

    /**
     * Platform control-flow exceptions are not logged or reported; any other exception is reported
     * together with the active indexer's class name and version.
     */
    private fun reportBm25SearchException(ex: Exception, msg: String, logger: Logger?) {
      if (ex is ControlFlowException) {
        return
      }

      logger?.warn(msg, ex)

      val instance = RagIndexer.getInstance()
      val indexerInfo = instance?.let { it.javaClass.simpleName + " " + it.version }
        ?: "no indexer info"
      reportRagToolError("$indexerInfo\n$msg", ex)
    }
    /**
     * Process a file line by line.
     *
     * @param virtualFile The file to process
     * @param maxLines Maximum number of lines to scan for highlights
     * @param maxCharsPerLine Optional character limit per line, defaults to 1000. This is to guard
     *   against huge lines of contents, like a minified JS file
     * @param process Callback that receives each line, returns true to continue scanning more
     *   lines, or false to stop sooner
     */
    private fun processFilePartially(
      virtualFile: VirtualFile,
      maxLines: Int = 1000,
      maxCharsPerLine: Int = 1000,
      process: (line: String) -> Boolean,
    ) {
      // A cached document is preferred, so unsaved editor text is scanned; otherwise the file's
      // bytes are decoded with its charset.
      val document = FileDocumentManager.getInstance().getCachedDocument(virtualFile)
      if (document != null) {
        // Use cached document if available
        val linesToScan = minOf(document.lineCount, maxLines)
        for (lineNumber in 0 until linesToScan) {
          val startOffset = document.getLineStartOffset(lineNumber)
          val endOffset = document.getLineEndOffset(lineNumber)
          val line = document.charsSequence.subSequence(startOffset, endOffset)
          // Each line is trimmed before the per-line cap, so leading indentation does not use up
          // the 1000-character budget.
          val truncatedLine = line.trim().take(maxCharsPerLine).toString()
          if (!process(truncatedLine)) break
        }
      } else {
        InputStreamReader(
            virtualFile.inputStream,
            virtualFile.charset,
          )
          .buffered()
          .use { reader ->
            reader
              .lineSequence()
              .map { it.trim().take(maxCharsPerLine) }
              .take(maxLines)
              .forEach { line -> if (!process(line)) return@use }
          }
      }
    }
  }
}
