/*
 * Exposes a code_search tool to the agent. Each call gets a fresh Handler holding the ToolContext
 * and Args, so no state is shared between calls. The handler sends the query text to
 * EmbeddingIndexerService's search and keeps the file ids that validFilesInProject returns. It
 * then drops any file for which isContextSharingDenied is true and replies with up to 50 of the
 * remaining paths, as a RagSearchToolResult serialized to JSON.
 */
package com.google.aiplugin.rag.embedding

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.isContextSharingDenied
import com.google.aiplugin.rag.internal.validFilesInProject
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.Logger
import kotlinx.serialization.Serializable

class EmbeddingSearchTool : Tool<EmbeddingSearchTool.Args> {
  override val name: String = "code_search"

  override val description: String =
    """
      code_search() searches the file chunk from the user's code base.
      This tool uses an embedding model and the cosine similarity between the query and the file
      chunk embeddings.
          
      Use this tool when answering the user's query requires first searching through the codebase
      in natural language. If you already know a specific symbol, you can use the `grep` tool instead.
      When using this tool, if there are not enough results, consider widening the search terms
      and search again. Once relevant files are found, use read_file tool to read those files
      as appropriate.


      Arguments:
        query: A string that should be semantically similar to the file chunk.

      Returns up to 20 file chunks that has high semantic similarities with the given query.
    """
      .trimIndent()

  override fun getDisplayText(args: Args): String {
    return "Searching the codebase based on embeddings"
  }

  override fun createHandler(context: ToolContext, args: Args): ToolHandler {
    return Handler(context, args)
  }

  @Serializable data class Args(val query: String)

  class Handler(private val context: ToolContext, private val args: Args) : ToolHandler {
    override suspend fun handle(): Response {
      val similarVFileIds = EmbeddingIndexerService.getInstance().search(args.query)
      val validFiles = validFilesInProject(similarVFileIds, context.project)
      // filterNot keeps the order of validFiles, so the ranking from the search is kept after
      // files with denied context sharing are removed.
      val projectFiles = validFiles.filterNot { isContextSharingDenied(it, context.project) }
      val logger = Logger.getInstance(Handler::class.java)
      // Compares the raw search count with the count after both filters. For example, 12 ids could
      // leave 9 usable files. Nothing is logged unless debug logging is enabled.
      logger.debug(
        "Found " +
          similarVFileIds.size +
          " files overall, " +
          projectFiles.size +
          " that are valid and inside the project"
      )
      // The cap is applied after mapping to paths, so the first 50 files in search order are kept.
      val fileList = RagSearchToolResult(projectFiles.map { it.path }.take(50))

      return Response(Gson().toJson(fileList))
    }
  }
}
