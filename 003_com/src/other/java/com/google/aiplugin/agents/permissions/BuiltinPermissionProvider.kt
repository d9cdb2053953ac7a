package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.id
import com.intellij.openapi.project.Project

/**
 * Supplies the fixed permission groups, ordered 100 to 500. Only the MCP group depends on the
 * given projects.
 */
class BuiltinPermissionProvider : PermissionProvider {

  override fun getPermissionGroups(projects: List<Project>): List<PermissionGroup> {
    return listOf(
      PermissionGroup(
        id = "files",
        icon = BasicToolIcon.EDIT,
        order = 100,
        name = "File Permissions",
        description = "Set file permissions for agents and tools used by the agent.",
        permissions = SharedPermissions.ALL_FILE_PERMISSIONS
      ),
      PermissionGroup(
        id = "commands",
        icon = BasicToolIcon.EXECUTE,
        order = 200,
        name = "Launching Commands",
        description =
          "Set permissions for executable commands that can be used by the agent in the chat and " +
            "terminal.",
        permissions = listOf(SharedPermissions.EXECUTE_PERMISSION, SharedPermissions.RUN_SAFE_COMMANDS)
      ),
      PermissionGroup(
        id = "network",
        icon = BasicToolIcon.WEB,
        order = 300,
        name = "Network",
        description = "Set permissions for accessing resources on the network.",
        permissions = listOf(SharedPermissions.WEB_SEARCH_PERMISSION, SharedPermissions.READ_URL_PERMISSION)
      ),
      PermissionGroup(
        id = "mcp",
        icon = BasicToolIcon.MCP,
        order = 400,
        name = "Model Context Protocol (MCP)",
        description = "Set permissions for MCP servers. To add or configure server JSON go to [MCP Servers].",
        permissions = buildList {
          // The general MCP permission always comes first, even when no project has a server or
          // every MCP lookup fails.
          add(SharedPermissions.USE_MCP_PERMISSION)
          // Each project adds one entry per client, so a server found in two projects yields two
          // entries with the same id.
          for (project in projects) {
            // The catch covers one project at a time, so entries already added for earlier
            // projects and earlier clients are kept.
            try {
              val clients = McpHost.getInstance(project).clients
              clients.forEach { client ->
                add(McpPermission(id = id(client)))
              }
            } catch (ignored: Throwable) {
              // Projects whose MCP host is unavailable contribute no server permissions.
            }
          }
        }
      ),
      PermissionGroup(
        id = "other",
        icon = BasicToolIcon.READ,
        order = 500,
        name = "Other",
        description = "",
        permissions = listOf(SharedPermissions.DEVICE_ACCESS)
      ),
    )
  }
}
