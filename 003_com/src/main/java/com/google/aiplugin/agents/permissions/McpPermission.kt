/*
 * Defines the permission that controls an agent's use of tools from one MCP server, identified by
 * mcpId. match ignores requests of other kinds or for other servers. It approves when the stored
 * allowed tools contain "*" or every requested tool, and otherwise asks. A request writes its own
 * prompt text and builds the approval dialog, and two of its options save tools into the
 * permission's state through the checker.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.mcp.id
import io.modelcontextprotocol.kotlin.sdk.client.Client

class McpPermission(
    val mcpId: String,
    id: String = "mcp.$mcpId",
    displayName: String = "Use the $mcpId MCP server",
    hint: String = "Allow the agent to call tools from the $mcpId MCP server",
    icon: ToolIcon = BasicToolIcon.MCP,
) : Permission(id, displayName, hint, icon) {
  /**
   * A fresh state is the starting point, so no tool is approved until the user allows one.
   */
  override val defaultState: McpPermissionState = McpPermissionState()

  override fun match(
      context: PermissionChecker.Context,
      request: PermissionRequest,
      state: PermissionState,
  ): PermissionDecision? {
    // Returning null means this permission has no opinion, which leaves the request to other
    // permissions.
    if (request !is McpPermissionRequest || state !is McpPermissionState) {
      return null
    }
    if(mcpId != request.mcpId) {
      return null
    }
    // "*" allows every tool of this server
    if (state.allowedTools.contains("*")) {
      return PermissionDecision.APPROVED
    }
    // Example: with allowed tools {a, b}, the request [a, c] returns ASK because c is missing,
    // while [a] returns APPROVED. An empty tool list also returns APPROVED.
    for(tool in request.tools) {
      if(!state.allowedTools.contains(tool)) {
        return PermissionDecision.ASK
      }
    }
    return PermissionDecision.APPROVED
  }

  fun request(mcpId: String, tools: List<String>) = McpPermissionRequest(
    mcpId = mcpId,
    tools = tools,
  )

  fun request(mcpId: String, tool: String) = request(
    mcpId = mcpId,
    tools = listOf(tool),
  )

  class McpPermissionRequest(
    val mcpId: String,
    val tools: List<String> = listOf("*"),
  ) : PermissionRequest() {
    override fun displayName(): String {
      return if(PermissionState.isAllMatch(tools)) {
        "The agent wants permission to run all tools from MCP server $mcpId"
      } else if(tools.size == 1) {
        "The agent wants permission to run tool ${tools[0]} from MCP server $mcpId"
      } else {
        "The agent wants permission to run tools ${tools.joinToString(", ")} from MCP server $mcpId"
      }
    }


    override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> {
      // This is built from mcpId alone, so it carries the default id "mcp.<mcpId>", display text
      // and icon.
      return listOf(McpPermission(mcpId = mcpId))
    }

    override fun getApprovalOptions(context: PermissionChecker.Context): ApprovalOptions {
      val permission = McpPermission(mcpId = mcpId)
      // "Only this time" and "Don't allow" leave the state unchanged. The other two options store
      // the tools, or "*", through checker.updateState before approving, so later match calls
      // approve without asking.
      return ApprovalOptions(
          project = context.project,
          request = this@McpPermissionRequest,
          permission = permission,
          checker = context.checker,
          icon = permission.icon,
          description = buildString {
            append("The agent needs your permission to use ")
            if(PermissionState.isAllMatch(tools)) {
              append("all the tools")
            } else {
              append(tools.joinToString(" and ") { "`$it`" })
            }
            append(" from the MCP server `$mcpId`.")
            appendRationale(context)
            appendLine()
            append("Allow agents to use `$mcpId`'s tools?")
          },
          options = listOf(
            ApprovalOption("Only this time", decision = { PermissionDecision.APPROVED }),
            ApprovalOption("Don't allow", decision = { PermissionDecision.DENIED }),
            ApprovalOption("Always allow", decision = {
              context.checker.updateState(permission) { state ->
                with(McpPermissionState) { state.updateAllowedTools(tools) }
              }
              PermissionDecision.APPROVED
            }),
            ApprovalOption("Allow all tools from $mcpId", decision = {
              context.checker.updateState(permission) { state ->
                with(McpPermissionState) { state.updateAllowedTools(listOf("*")) }
              }
              PermissionDecision.APPROVED
            }),
          ),
        )
    }

    companion object {
      /**
       * The server id comes from the imported id helper applied to the client.
       */
      fun request(client: Client, tools: List<String>) = McpPermissionRequest(id(client), tools)
      fun request(mcpId: String, tools: List<String>) = McpPermissionRequest(mcpId, tools)
    }
  }
}
