/*
 * Adapts a tool offered by an MCP server, reached through its client, into the plugin's tool
 * interface. The tool takes NoArgs because the call's arguments are fixed when the wrapper is
 * built. Its name is qualified by the client, its display texts name the client id and tool, and
 * the handler it creates receives the stored client, tool and arguments.
 */
package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.mcp.id
import com.google.aiplugin.mcp.tools.qualifiedName
import io.modelcontextprotocol.kotlin.sdk.Tool as McpTool
import io.modelcontextprotocol.kotlin.sdk.client.Client
import org.jetbrains.annotations.Nls

/**
 * Wrapper to turn McpTool into Androidstudio Tool.
 */
class McpToolWrapper(
  val client: Client,
  val mcpTool: McpTool,
  val arguments: Map<String, Any?>,
) : Tool<NoArgs> {
  override val name = qualifiedName(mcpTool, client)

  override val icon: BasicToolIcon
    get() = BasicToolIcon.MCP

  @Nls
  override fun getRunningDisplayText(args: NoArgs): String {
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.mcp.running", id(client), mcpTool.name)
  }

  @Nls
  override fun getCompletedDisplayText(args: NoArgs): String {
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.mcp.completed", id(client), mcpTool.name)
  }

  override val toolDescription: ToolDescription
    get() {
      val description = mcpTool.description ?: "MCP tool ${mcpTool.name} is missing a description"
      val shortDescription = description.substringBefore('.')
      // The description is split at the first period. For "Reads files. Use carefully." the short
      // part is "Reads files" and the long part is "Use carefully.". With no period, the short
      // part is the whole text and the long part is empty.
      val longDescription = if (description.indexOf('.') == -1) "" else description.substringAfter('.').trim()
      return ToolDescription(shortDescription, longDescription)
    }

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    return McpToolWrapperHandler(context, args, client, mcpTool, arguments)
  }
}
