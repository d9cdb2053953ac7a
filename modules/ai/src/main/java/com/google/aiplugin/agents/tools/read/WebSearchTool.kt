package com.google.aiplugin.agents.tools.read

import com.android.studio.ml.bot.ChatModelManager
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.Serializable

/** The arguments of a [WebSearchTool] call. */
@Serializable
data class WebSearchArgs(val query: String)

/**
 * Searches the web for [WebSearchArgs.query] through the model's own web search (the tool is offered for
 * models whose config supports it): the call's model, else the chat's, is asked with web search on and answers with
 * what it found.
 */
@ToolDescription(
  summary = "Searches the web for general information such as official documentation, current library versions and news.",
  instructions = "Use it only for information from the web; never to read, write or find local files.",
)
class WebSearchTool : Tool<WebSearchArgs> {
  override val name = "web_search"

  override val icon = BasicToolIcon.SEARCH

  override fun getDisplayText(args: WebSearchArgs) = "Searching the web for ${args.query}"

  override fun createHandler(context: ToolContext, args: WebSearchArgs): ToolHandler = object : ToolHandler {
    override suspend fun handle(): Response {
      val model = context.model ?: ChatModelManager.getInstance().getCurrentChatModelOrDefault()
        ?: return Response.error("no model to search the web with", Response.ToolExecutionStatus.ERROR_OCCURRED)
      val prompt = buildPrompt(context.project) {
        userMessage { text("Search the web for: ${args.query}\nAnswer with what you found and the addresses of the pages.", emptyList()) }
      }
      val answer = model.generateContent(prompt, GenerationConfig(enableWebSearch = true)).toList()
        .filterIsInstance<Content.TextContent>().joinToString("") { it.text }
      return Response.success(answer)
    }
  }
}
