/*
 * Searches the active registry for a name and returns the server whose name matches it exactly; no
 * match or any non-success result gives null.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableState

internal suspend fun fetchMatchingEntry(
    registryService: McpRegistryService,
    name: String,
    activeRegistryUrlState: MutableState<String>
): McpRegistryEntry? {
    val result = registryService.fetchServers(activeRegistryUrlState.value, name)
    return if (result is McpRegistryService.FetchResult.Success) {
        result.servers.find { it.name == name }
    } else {
        null
    }
}
