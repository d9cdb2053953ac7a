/*
 * Exposes embedding-based code search to the agent as a tool named code_search. When a handler is
 * created, the tool looks up the current indexer and passes it to Handler along with the context
 * and the query. Handler.handle sends the query to the indexer and runs the returned file ids
 * through findOrUnindexVirtualFilesById and then RagReranker.rerank. It returns at most 50 paths
 * as JSON. If no embedding indexer is active, it logs a warning, reports a metric and returns an
 * error response instead.
 */
package com.google.aiplugin.rag.embedding

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.RagEvent
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.aiplugin.rag.internal.IndexerMode
import com.google.aiplugin.rag.internal.OldRagSearchToolResult
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.processing.findOrUnindexVirtualFilesById
import com.google.aiplugin.rag.processing.RagReranker
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Searches the file chunk from the user's code base",
  description =
    "This tool uses an embedding model and the cosine similarity between the query and the file chunk embeddings.",
  instructions =
    """
      Use this tool when answering the user's query requires first searching through the codebase
      in natural language. When using this tool, if there are not enough results, consider widening the
      search terms and search again. Once relevant files are found, use read_file tool to read those files
      as appropriate.
        """.trimIndent(),
  examples = [],
)
@ToolResult(description = "Returns up to 50 chunks that has high semantic similarities with the given query.")
class EmbeddingSearchTool : Tool<EmbeddingSearchTool.Args> {
  override val name: String = "code_search"

  /**
   * This is read again on each access, and the safe cast gives null when the active indexer is not
   * an EmbeddingIndexer.
   */
  private val indexer
    get() = RagIndexer.getInstance() as? EmbeddingIndexer

  @Serializable
  data class Args(
    @ToolArgument(description = "A string that should be semantically similar to the file chunk.")
    val query: String,
  )

  @Nls
  override fun getRunningDisplayText(args: Args): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.embeddingSearch.running")
  }

  @Nls
  override fun getCompletedDisplayText(args: Args): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.embeddingSearch.completed")
  }

  /**
   * The indexer is read once here, so a handler keeps the one that was active when it was created,
   * even if the mode changes later.
   */
  override fun createHandler(context: ToolContext, args: Args): ToolHandler = Handler(indexer, context, args)

  class Handler(
    private val indexer: EmbeddingIndexer?,
    private val context: ToolContext,
    private val args: Args,
  ) : ToolHandler {
    private val logger = Logger.getInstance(Handler::class.java)

    override suspend fun handle(): Response {
      val indexer = this.indexer
      // No search runs without an embedding indexer, and the error report names the embedding mode
      // for the metric.
      if (indexer == null) {
        logger.warn("Embedding Indexer is not active")
        MetricsReporter.getInstance().logRagEvent(
          RagEvent.RagToolErrorReport("IndexerInactive(${IndexerMode.EMBEDDING.modeName})")
        )
        return Response.error("code search is disabled", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
      val similarVFileIds = indexer.search(args.query)
      val list = findOrUnindexVirtualFilesById(similarVFileIds, logger)
      val projectFiles = RagReranker.rerank(context.project, list)
      // Caps the reranked list at the 50 results promised in @ToolResult, while shorter lists pass
      // through whole.
      val paths = projectFiles.take(50).map { it.path }
      val result = OldRagSearchToolResult(paths)
      // The success payload is the Gson JSON of the path list wrapper.
      return Response.success(Gson().toJson(result))
    }
  }

  /**
   * This always returns null, so a saved call of this tool never gets its handler rebuilt.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? = null
}
