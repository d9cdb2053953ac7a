package com.google.aiplugin.mcp.config

/**
 * Fetches a single registry entry by name.
 * Returns the entry if found, or null if not found or if an error occurred.
 */
suspend fun fetchNamedRegistryEntry(
    registryService: McpRegistryService,
    registryUrl: String,
    name: String
): McpRegistryEntry? {
    val result = registryService.fetchServers(registryUrl, name)
    return if (result is McpRegistryService.FetchResult.Success) {
        // The results are rechecked for an exact, case-sensitive name match. The first match wins,
        // and no match gives null.
        result.servers.find { it.name == name }
    } else {
        // Any result that is not a success gives null, the same as not found.
        null
    }
}
