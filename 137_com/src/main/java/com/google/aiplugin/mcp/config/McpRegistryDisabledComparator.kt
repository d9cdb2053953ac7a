package com.google.aiplugin.mcp.config

/**
 * Comparator that sorts local-registry cards so disabled servers come last.
 */
class McpRegistryDisabledComparator(
    private val localConfig: McpServers?
) : Comparator<McpRegistryEntry> {
    /**
     * False sorts before true, so enabled servers come first. A null localConfig treats every
     * server as enabled.
     */
    override fun compare(a: McpRegistryEntry, b: McpRegistryEntry): Int =
        compareValues(isDisabled(a), isDisabled(b))

    private fun isDisabled(server: McpRegistryEntry): Boolean =
        localConfig?.disabledServers?.containsKey(server.name) == true
}
