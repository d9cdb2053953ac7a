package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.GrepPayload
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.search.GrepToolArgs
import com.google.aiplugin.agents.tools.search.GrepToolHandler
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.rag.internal.reportBm25GrepToolMetrics
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.google.studiobot.datamodel.models.ModelConfig
import com.intellij.openapi.diagnostic.Logger

/**
 * A [GrepToolHandler] that augments keyword grep with BM25 search.
 *
 * The BM25 search query is built from the grep pattern. For Gemini models of major version 2 or
 * earlier, BM25 and grep file paths are merged with reciprocal rank fusion; BM25 entries carry their
 * matching text, while files found only by grep keep their grep results. Other models get the plain
 * grep results.
 */
class Bm25GrepToolHandler(
  private val indexer: Bm25Indexer,
  context: ToolContext,
  args: GrepToolArgs,
  maxResults: Int,
  maxResultsInResponse: Int,
) : GrepToolHandler(context, args, maxResults, maxResultsInResponse) {

  private val logger = Logger.getInstance(Bm25GrepToolHandler::class.java)

  override suspend fun handle(
    step: MutableToolCallStep,
    payload: GrepPayload,
    pattern: String,
  ): List<GrepTool.InternalGrepResult> {
    val filesFromGrep = super.handle(step, payload, pattern)
    // Other models get no BM25 query and no metrics report.
    if (!isGemini2OrEarlier(context.modelConfig)) {
      return filesFromGrep
    }

    val searchQuery = buildSearchQuery(indexer, pattern, false)
    val bm25Results = searchByBm25(context.project, indexer, logger, searchQuery)
    val grepSearchResults = payload.searchResults
    val bm25ResultsWithMatchingText =
      Bm25SearchTool.populateMatchingText(bm25Results, indexer, searchQuery, logger)

    val bm25Map = bm25ResultsWithMatchingText.associateBy { it.virtualFile.path }
    val grepMap = filesFromGrep.groupBy { it.file }
    val grepSearchMap = grepSearchResults.associateBy { it.absoluteFilePath }

    // RRF fusion of BM25 and Grep results, truncated to maxResults
    val mergedPaths =
      reciprocalRankFusion(listOf(bm25Map.keys, grepMap.keys)).take(maxResults)
    val merged =
      mergedPaths.flatMap { path ->
        val bm25Entry = bm25Map[path]
        if (bm25Entry != null) {
          // A BM25 hit becomes one entry with line -1 carrying all its matching text, while a
          // grep-only file keeps every per-line result, so a file found by both is shown in its
          // BM25 form.
          listOf(GrepTool.InternalGrepResult(path, -1, bm25Entry.matchingText))
        } else {
          grepMap[path] ?: emptyList()
        }
      }

    // The stored payload is replaced so that its results follow the same fused order and
    // truncation as the returned list.
    step.updatePayload { toolPayload ->
      (toolPayload as GrepPayload).searchResults =
        mergedPaths.map { path ->
          val bm25Entry = bm25Map[path]
          if (bm25Entry != null) {
            SearchResult(
              absoluteFilePath = path,
              projectRelativePath = bm25Entry.virtualFile.projectRelativePath(context.project),
              matchingText = bm25Entry.matchingText,
            )
          } else {
            grepSearchMap[path]!!
          }
        }
    }

    // A path found by both searches counts toward both totals, so they can add up to more than the
    // number of merged paths.
    val bm25SearchCount = bm25Map.keys.count { it in mergedPaths }
    val grepSearchCount = grepMap.keys.count { it in mergedPaths }
    // totalResults counts entries, not files, because grep-only files may contribute several
    // lines.
    reportBm25GrepToolMetrics(
      totalResults = merged.size,
      isBm25Only = false,
      totalBm25Results = bm25SearchCount,
      totalGrepResults = grepSearchCount,
      totalIndexedDocs = indexer.numberOfIndexedDocs,
    )

    return merged
  }

  companion object {
    /**
     * Returns `true` only when the model ID indicates a Gemini major version of 2 or earlier (e.g.,
     * `gemini-1.5`, `gemini-2.0`). Any other value — including null or an unrecognised ID — returns
     * `false`.
     */
    private fun isGemini2OrEarlier(modelConfig: ModelConfig?): Boolean {
      val id = modelConfig?.id ?: return false
      // The match may start anywhere in the ID, so "gemini-2.5-pro" gives major 2 and true, while
      // "gemini-3" gives false.
      val major =
        Regex("gemini-(\\d+)(?:\\.(\\d+))?").find(id)?.groupValues?.get(1)?.toIntOrNull()
          ?: return false
      return major <= 2
    }
  }
}
