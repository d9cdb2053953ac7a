/*
 * When visible, clears the current registry server list, then starts a search with the active
 * registry URL and current query; otherwise does nothing.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableState

internal suspend fun triggerInitialSearch(
    isVisible: Boolean,
    triggerSearch: (String, String) -> Unit,
    registryServersState: MutableState<List<McpRegistryEntry>>,
    activeRegistryUrlState: MutableState<String>,
    registrySearchQueryState: MutableState<String>
) {
    if (isVisible) {
        registryServersState.value = emptyList()
        triggerSearch(activeRegistryUrlState.value, registrySearchQueryState.value)
    }
}
