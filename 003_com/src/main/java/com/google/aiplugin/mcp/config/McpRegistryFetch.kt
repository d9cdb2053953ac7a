package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

/**
 * Fetches registry data for saved entries that are not loaded yet, using batches of concurrent requests.
 * Runs only while the panel is visible and the search query is blank.
 */
internal suspend fun CoroutineScope.fetchRegistry(
    isVisible: Boolean,
    localEntries: List<McpRegistryEntry>,
    registrySearchQuery: MutableState<String>,
    isFetchingRegistry: MutableState<Boolean>,
    registryServers: MutableState<List<McpRegistryEntry>>,
    registryService: McpRegistryService,
    registryUrl: String,
) {
    if (!isVisible || registrySearchQuery.value.isNotBlank()) return

    // Fetch registry data for all saved entries
    val toFetch = localEntries.map { it.name }

    if (toFetch.isEmpty()) return

    isFetchingRegistry.value = true
    try {
        val newEntries = mutableListOf<McpRegistryEntry>()

        // Fetch in batches of 5 with delay between batches
        val batches = toFetch.filter { name ->
            registryServers.value.none { it.name == name }
        }.chunked(5)
        // Names already in registryServers are skipped, so 12 missing names give batches of 5, 5
        // and 2, with 100 ms pauses only between batches.
        batches.forEachIndexed { index, batch ->
            // Process batch concurrently
            val batchResults = batch.map { entryName ->
                async {
                    fetchRegistryEntry(registryService, registryUrl, entryName)
                }
            }.awaitAll()

            newEntries.addAll(batchResults.filterNotNull())

            // Small delay between batches
            if (index < batches.size - 1) {
                delay(100) // 100ms between batches
            }
        }

        if (newEntries.isNotEmpty()) {
            // distinctBy keeps the first occurrence, so existing entries win over fetched ones and
            // duplicate names collapse.
            registryServers.value = (registryServers.value + newEntries).distinctBy { it.name }
        }
    } finally {
        // Runs even if a fetch throws or the scope is cancelled, so the flag never stays set.
        isFetchingRegistry.value = false
    }
}
