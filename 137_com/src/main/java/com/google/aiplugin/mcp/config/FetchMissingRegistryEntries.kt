/*
 * Adds registry entries for local server names that registryServers lacks, but only while visible
 * and with a blank search query. Missing names are fetched concurrently within batches, and
 * non-null results are merged in. activeFetchingCount is raised for the whole run and lowered in
 * finally, so it returns to its prior value even on failure or cancellation.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

suspend fun fetchMissingRegistryEntries(
    scope: CoroutineScope,
    isVisible: Boolean,
    localEntries: List<McpRegistryEntry>,
    registrySearchQuery: MutableState<String>,
    activeFetchingCount: MutableIntState,
    registryServers: MutableState<List<McpRegistryEntry>>,
    registryService: McpRegistryService,
    activeRegistryUrl: MutableState<String>
) {
    if (!isVisible || readRegistrySearchQuery(registrySearchQuery).isNotBlank()) return

    val namesToFetch = localEntries.map { it.name }
    if (namesToFetch.isEmpty()) return

    writeActiveFetchingCount(activeFetchingCount, readActiveFetchingCount(activeFetchingCount) + 1)
    try {
        // Names already in registryServers are skipped, so only the missing ones are requested.
        val missing = namesToFetch.filter { name ->
            readRegistryServers(registryServers).none { it.name == name }
        }

        val allRefreshed = mutableListOf<McpRegistryEntry>()

        // Fetch in batches of five, pausing briefly between batches.
        missing.chunked(5).forEach { chunk ->
            val chunkResults = chunk.map { name ->
                scope.async {
                    fetchRegistryChunk(registryService, name, activeRegistryUrl)
                }
            }.awaitAll()
            allRefreshed.addAll(chunkResults.filterNotNull())
            delay(100)
        }

        if (allRefreshed.isNotEmpty()) {
            val merged = readRegistryServers(registryServers) + allRefreshed
            // Existing entries come first in merged, so distinctBy keeps them over a refreshed
            // entry with the same name.
            writeRegistryServers(registryServers, merged.distinctBy { it.name })
        }
    } finally {
        writeActiveFetchingCount(
            activeFetchingCount,
            readActiveFetchingCount(activeFetchingCount) - 1
        )
    }
}
