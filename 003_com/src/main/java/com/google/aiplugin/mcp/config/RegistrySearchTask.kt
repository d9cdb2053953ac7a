/*
 * Waits half a second, then fetches registry servers for the query and writes either the server
 * list or the error message into the shared Compose states. The fetching flag is reset in all
 * cases.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Drives one debounced MCP registry search. */
internal class RegistrySearchTask(
  private val registryService: McpRegistryService,
  private val registryUrl: String,
  private val query: String,
  private val registryServers: MutableState<List<McpRegistryEntry>>,
  private val registryErrorMessage: MutableState<String?>,
  private val isFetchingRegistry: MutableState<Boolean>
) {
  suspend fun run() {
    try {
      // Cancelling the calling coroutine during this wait ends the run before any fetch.
      delay(500)
      when (val result = registryService.fetchServers(registryUrl, query)) {
        is McpRegistryService.FetchResult.Success -> {
          registryServers.value = result.servers
          registryErrorMessage.value = null
        }
        is McpRegistryService.FetchResult.Error -> {
          registryServers.value = emptyList()
          registryErrorMessage.value = result.message
        }
      }
    } finally {
      // Runs on cancellation or exception too, so the flag never stays true after this task ends.
      isFetchingRegistry.value = false
    }
  }
}
