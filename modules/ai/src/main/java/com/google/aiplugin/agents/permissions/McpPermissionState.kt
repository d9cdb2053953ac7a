package com.google.aiplugin.agents.permissions

/**
 * The tools of one MCP server that the agent may call without asking; "*" allows all of them
 * (003 McpPermission reads and updates it).
 */
data class McpPermissionState(val allowedTools: Set<String> = emptySet()) : PermissionState() {
  override fun toSerializedString(): String = allowedTools.joinToString(" ")

  companion object {
    /** The state with [tools] allowed too; "*" alone replaces the list, and a state of another kind starts afresh. */
    fun PermissionState?.updateAllowedTools(tools: List<String>): McpPermissionState = when {
      isAllMatch(tools) -> McpPermissionState(setOf("*"))
      this is McpPermissionState -> McpPermissionState(allowedTools + tools)
      else -> McpPermissionState(tools.toSet())
    }

    fun fromSerializedString(s: String): McpPermissionState = McpPermissionState(s.split(' ').filter { it.isNotEmpty() }.toSet())
  }
}
