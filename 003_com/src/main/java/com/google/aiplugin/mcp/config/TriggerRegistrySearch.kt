package com.google.aiplugin.mcp.config

import androidx.compose.runtime.MutableState

/**
 * Triggers a search against the registry if this element is visible.
 *
 * A blank query is passed on as an empty string.
 *
 * @param isVisible Whether the search component is currently being displayed to the user.
 * @param triggerSearch The callback invoked to perform the search.
 * @param registrySearchQuery A state holder containing the user's current search query text.
 */
suspend fun triggerRegistrySearch(
    isVisible: Boolean,
    triggerSearch: (String) -> Unit,
    registrySearchQuery: MutableState<String>
) {
    if (isVisible) {
        // Whitespace-only queries collapse to "", so "   " searches as "". Nonblank queries pass
        // on untrimmed, so " foo " stays " foo ".
        if (registrySearchQuery.value.isBlank()) {
            triggerSearch("")
        } else {
            triggerSearch(registrySearchQuery.value)
        }
    }
}
