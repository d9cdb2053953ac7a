package com.google.aiplugin.agents.permissions

/**
 * The tools of one MCP server that the agent may call without asking; "*" allows all of them
 * (003 McpPermission reads and updates it).
 */
data class McpPermissionState(val allowedTools: List<String> = emptyList()) : PermissionState() {
  override fun toSerializedString(): String = allowedTools.joinToString(" ")

  companion object {
    /** The state with [tools] allowed too; "*" alone replaces the list, and a state of another kind starts afresh. */
    fun PermissionState?.updateAllowedTools(tools: List<String>): McpPermissionState = when {
      isAllMatch(tools) -> McpPermissionState(listOf("*"))
      this is McpPermissionState -> McpPermissionState((allowedTools + tools).distinct())
      else -> McpPermissionState(tools.distinct())
    }

    /** The state with [tools] allowed too and [removedTools] no longer allowed. */
    fun updateAllowedTools(state: PermissionState?, tools: List<String> = emptyList(), removedTools: List<String> = emptyList()): McpPermissionState =
      McpPermissionState((state as? McpPermissionState ?: McpPermissionState()).allowedTools - removedTools.toSet()).updateAllowedTools(tools)

    fun fromSerializedString(s: String): McpPermissionState = McpPermissionState(s.split(' ').filter { it.isNotEmpty() }.distinct())
  }
}
