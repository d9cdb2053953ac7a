package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.mcp.McpHost
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.modelcontextprotocol.kotlin.sdk.Tool as McpTool
import io.modelcontextprotocol.kotlin.sdk.client.Client

/**
 * A wrapper for an MCP tool that adapts it to the agent's [Tool] interface. This allows MCP tools
 * to be used seamlessly by the agent.
 */
class McpToolWrapper(
  val client: Client,
  val mcpTool: McpTool,
  val arguments: Map<String, Any?>,
) : Tool<NoArgs> {
  override val name: String = mcpTool.name
  override val description: String = mcpTool.description ?: ""

  /**
   * args is not read. The arguments fixed at construction are sent on every call.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response {
        // Throws if callTool returns null, if the content is empty, or if the first part is not
        // TextContent. Any later parts are dropped.
        val result = McpHost.getInstance(context.project).callTool(client, mcpTool, arguments)!!
        // For now, assume the first content part is text.
        val text = (result.content.first() as TextContent).text ?: ""
        // A null isError counts as success.
        return if (result.isError == true) {
          Response(error = text)
        } else {
          Response(message = text)
        }
      }
    }
  }
}
