/*
 * Agent tool that returns the stored text of documentation articles by their relative URLs. The
 * tool looks up the indexer service once, when it is created, and passes it with the parsed
 * arguments to a new Handler for each call. The handler waits for the knowledge base to become
 * ready, then fetches every requested article and returns them as one JSON array.
 */
package com.google.aiplugin.rag.doc

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.gson.GsonBuilder
import com.intellij.openapi.diagnostic.Logger
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Returns full documents from the high quality subset of the official Android Developer documentation",
  instructions = "Use the `search_android_docs` first.",
  examples = ["fetch_android_docs(\"android/training/testing/fundamentals\")"],
)
@ToolResult(description = "Returns the content of the documentation article.")
class KbArticleLookupTool : Tool<KbArticleLookupTool.Args> {
  /**
   * May be null; the handler turns that into an error response instead of failing.
   */
  private val indexerService: KbIndexerService? = KbIndexerService.getInstance()
  override val name = "fetch_android_docs"

  override val icon = BasicToolIcon.KNOWLEDGE

  @Nls
  override fun getRunningDisplayText(args: Args): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.kbArticleLookup.running")
  }

  @Nls
  override fun getCompletedDisplayText(args: Args): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.kbArticleLookup.completed")
  }

  override fun createHandler(context: ToolContext, args: Args): Handler {
    return Handler(indexerService, args)
  }

  @Serializable
  data class Args(
    @ToolArgument(
      description = "The `relative_url` of the documentation article to look up."
    )
    val relativeUrl: List<String>,
  )

  class Handler(private val indexerService: KbIndexerService?, private val args: Args) : ToolHandler {
    private val log = Logger.getInstance(Handler::class.java)
    override suspend fun handle(): Response {
      if (indexerService == null) {
        return Response.error("KB Indexer service is not available.", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
      log.debug("Fetching docs: {}", args.relativeUrl)

      // Suspends until the index is built or has failed, up to the readiness timeout; in the
      // second case it returns the failure or not-ready response.
      val errorResponse = checkIndexerStatusIssue(indexerService)
      if (errorResponse != null) {
        return errorResponse
      }

      val fetchResults = indexerService.fetchByRelativeUrls(args.relativeUrl)
      val gson = GsonBuilder().disableHtmlEscaping().create()
      return Response.success(gson.toJson(fetchResults))
    }
  }
}
