/*
 * Answers a grep call by running a BM25 search and the inherited regex grep for the same pattern,
 * then fusing the two path rankings into at most 100 results. Where a path appears in both, its
 * text comes from the BM25 hit. Per-source hit counts and the indexer's document count are
 * reported as metrics.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.search.GrepFilesToolHandler
import com.google.aiplugin.agents.tools.search.GrepToolArgs
import com.google.aiplugin.agents.tools.search.GrepToolResult
import com.google.aiplugin.rag.internal.reportBm25GrepToolMetrics
import com.intellij.openapi.diagnostic.Logger

class Bm25GrepFilesToolHandler(
  private val indexer: Bm25Indexer,
  context: ToolContext,
  args: GrepToolArgs,
  maxResults: Int,
  maxSnippetLength: Int,
) : GrepFilesToolHandler(context, args, maxResults, maxSnippetLength) {
  private val logger = Logger.getInstance(Bm25GrepFilesToolHandler::class.java)

  override suspend fun handle(pattern: String): Collection<GrepToolResult> {
    val project = context.project
    val filesSearchedByBm25 =
      project
        .searchByBm25(indexer, logger, pattern, true)
        .map { (vf, matchingText) -> GrepToolResult(vf.path, matchingText) }

    // associate keeps insertion order, so each key set still follows its source's ranking as
    // fusion needs; for duplicate paths the last entry's text wins.
    val filesFromGrep = super.handle(pattern).associate { it.path to it.text }
    val bm25Map = filesSearchedByBm25.associate { it.path to it.text }

    // Fuse both rankings and keep the top 100 paths
    val mergedPaths =
      listOf(bm25Map.keys, filesFromGrep.keys)
        .reciprocalRankFusion()
        .take(100)
    val merged = mergedPaths.map { path ->
      val text = bm25Map[path] ?: filesFromGrep[path] ?: ""
      GrepToolResult(path, text)
    }

    // A path found by both sources adds to both counts.
    val bm25Found = bm25Map.keys.count { it in mergedPaths }
    val grepFound = filesFromGrep.keys.count { it in mergedPaths }
    reportBm25GrepToolMetrics(
      merged.size,
      false,
      bm25Found,
      grepFound,
      indexer.numberOfIndexedDocs,
    )
    return merged
  }
}
