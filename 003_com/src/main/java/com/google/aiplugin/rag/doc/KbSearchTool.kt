/*
 * Exposes a documentation search as an agent tool named search_android_docs, whose description
 * tells the model to follow it with fetch_android_docs. The tool looks up one KbIndexerService
 * when it is built and hands it, with the parsed Args, to a new Handler for every call. The
 * handler stops early if the service is missing or its status check returns a response. Otherwise
 * it searches with the query and returns the results as JSON.
 */
package com.google.aiplugin.rag.doc

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

/** The tool helps search Android docs given specific keywords. */
@ToolDescription(
  summary =
    "Searches authoritative, high-quality Android developer documentation in the Android" +
      " Knowledge Base.",
  description =
    """
By providing a few keywords, this tool will return high quality articles that
contain examples or guidance on how to use Android APIs or libraries.
Use this tool to obtain additional information on how to achieve Android-specific tasks
or to know more about Android APIs, surfaces, libraries or devices.

Always use this tool to get the most up-to-date information about Android concepts. Typical
good use cases are:
  - Finding migration guides for APIs.
  - Finding examples for APIs.
  - Finding up-to-date information about Android APIs.
  - Finding best practices for Android concepts.
""",
  instructions =
    "After calling this tool, use the `fetch_android_docs` " +
      "tool to fetch the contents passing one of more `relative_url`s.",
  examples =
    [
      """search_android_docs("Android XR")""",
      """search_android_docs("Animations \"Jetpack Compose\"")""",
    ],
)
@ToolResult(description = "Returns search results containing title, keywords, description and relative_url")
class KbSearchTool : Tool<KbSearchTool.Args> {
  /**
   * Fetched once per tool instance and shared by every Handler that createHandler builds.
   */
  private val indexerService = KbIndexerService.getInstance()

  /**
   * Must match the call name used in the examples of the ToolDescription above.
   */
  override val name = "search_android_docs"

  override val icon: BasicToolIcon
    get() = BasicToolIcon.KNOWLEDGE

  /**
   * The running and completed texts come from the resource bundle and ignore the query.
   */
  override fun getRunningDisplayText(args: Args): @Nls String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.kbSearch.running")
  }

  override fun getCompletedDisplayText(args: Args): @Nls String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.kbSearch.completed")
  }

  /** Represents the arguments to this tool. */
  @Serializable
  data class Args(
    @ToolArgument(description = "Keywords to search for to find documentation.")
    val query: String
  )

  /**
   * Runs a single search call and always returns a Response: an error, a status response, or the
   * JSON results.
   */
  class Handler(
    private val indexerService: KbIndexerService?,
    private val args: Args
  ) : ToolHandler {
    private val log: Logger = thisLogger()

    override suspend fun handle(): Response {
      // Checked before logging or searching, so a missing service never reaches search.
      if (indexerService == null) {
        return Response.error(
          "KB Indexer service is not available.",
          Response.ToolExecutionStatus.ERROR_OCCURRED
        )
      }
      log.debug("Searching for docs: {}", args.query)

      // Any non-null response from the status check is returned as is and skips the search.
      val response = checkIndexerStatusIssue(indexerService)
      if (response != null) {
        return response
      }

      // The query is passed unchanged, so quoted phrases as in the examples reach the search
      // intact.
      val searchResults = indexerService.search(args.query)
      return Response.success(Gson().toJson(searchResults))
    }
  }

  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata
  ): ToolHandler? {
    // Always null, so an earlier call's response and metadata are never turned back into a
    // handler.
    return null
  }

  override fun createHandler(context: ToolContext, args: Args): Handler {
    return Handler(indexerService, args)
  }
}
