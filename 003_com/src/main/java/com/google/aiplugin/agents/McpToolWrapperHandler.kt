/*
 * Turns one model call of an MCP tool into a Response, calling the tool once through the project's
 * McpHost with the client given at construction.
 */
package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.mcp.McpHost
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.modelcontextprotocol.kotlin.sdk.Tool as McpTool
import io.modelcontextprotocol.kotlin.sdk.client.Client

/** Calls [mcpTool] on its server with the model's [arguments]; the text parts of the result are the response. */
class McpToolWrapperHandler(
  private val context: ToolContext,
  private val args: NoArgs,
  private val client: Client,
  private val mcpTool: McpTool,
  private val arguments: Map<String, Any?>,
) : ToolHandler {
  override suspend fun handle(): Response {
    // A null result from the server becomes an error response, not an empty success.
    val result = McpHost.getInstance(context.project).callTool(client, mcpTool, arguments)
      ?: return Response.error("The MCP server returned no result", Response.ToolExecutionStatus.ERROR_OCCURRED)
    // Non-text parts are dropped; text parts "a" and "b" give "a\nb".
    val text = result.content.filterIsInstance<TextContent>().mapNotNull { it.text }.joinToString("\n")
    // Only an explicit true counts as failure; a null flag is treated as success.
    return if (result.isError == true) {
      Response.error(text, Response.ToolExecutionStatus.ERROR_OCCURRED)
    } else {
      Response.success(text)
    }
  }
}
