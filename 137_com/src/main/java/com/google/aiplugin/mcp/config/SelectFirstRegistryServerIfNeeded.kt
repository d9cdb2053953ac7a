/*
 * Keeps selectedRegistryServer pointing at an entry in filteredServers, falling back to the first
 * entry, or to null when the list is empty.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableState

fun selectFirstRegistryServerIfNeeded(
    filteredServers: List<McpRegistryEntry>,
    selectedRegistryServer: MutableState<McpRegistryEntry?>
) {
    if (readSelectedRegistryServer(selectedRegistryServer) != null) {
        // Matching is by name only, so a selection whose name is still listed stays unchanged.
        if (filteredServers.none { it.name == readSelectedRegistryServer(selectedRegistryServer)?.name }) {
            writeSelectedRegistryServer(selectedRegistryServer, filteredServers.firstOrNull())
        }
    } else {
        writeSelectedRegistryServer(selectedRegistryServer, filteredServers.firstOrNull())
    }
}
