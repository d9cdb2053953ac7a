package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import java.util.concurrent.ConcurrentHashMap

// The registry browser's state, read and written through these accessors by its helpers.

internal fun readRegistrySearchQuery(state: MutableState<String>): String = state.value

internal fun readRegistryServers(state: MutableState<List<McpRegistryEntry>>): List<McpRegistryEntry> = state.value

internal fun writeRegistryServers(state: MutableState<List<McpRegistryEntry>>, servers: List<McpRegistryEntry>) {
  state.value = servers
}

internal fun readActiveFetchingCount(state: MutableIntState): Int = state.intValue

internal fun writeActiveFetchingCount(state: MutableIntState, count: Int) {
  state.intValue = count
}

internal fun readSelectedRegistryServer(state: MutableState<McpRegistryEntry?>): McpRegistryEntry? = state.value

internal fun writeSelectedRegistryServer(state: MutableState<McpRegistryEntry?>, entry: McpRegistryEntry?) {
  state.value = entry
}

/** The registry's entry named [name] exactly, from the active registry; null when it has none. */
internal suspend fun fetchRegistryChunk(registryService: McpRegistryService, name: String, activeRegistryUrl: MutableState<String>) =
  fetchMatchingEntry(registryService, name, activeRegistryUrl)

/** Avatars of registry servers, by URL, once loaded. */
internal val avatarCache = ConcurrentHashMap<String, ImageBitmap>()

/** The registry's entry named [name] exactly; null when it has none or cannot be reached. */
internal suspend fun fetchRegistryEntry(registryService: McpRegistryService, registryUrl: String, name: String) =
  fetchNamedRegistryEntry(registryService, registryUrl, name)
