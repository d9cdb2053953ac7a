package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableState

/**
 * Resets local registry-related UI state (server list and errors).
 *
 * Clears loaded registry results and error messages.
 *
 * @param registryServers A state holder containing a list of previously fetched servers.
 * @param registryErrorMessage A state holder holding an optional error message from the last fetch attempt.
 */
suspend fun resetRegistryState(
    registryServers: MutableState<List<McpRegistryEntry>>,
    registryErrorMessage: MutableState<String?>
) {
    // An empty list rather than null, and the error is cleared too, so an old message never
    // remains after the reset.
    registryServers.value = emptyList()
    registryErrorMessage.value = null
}
