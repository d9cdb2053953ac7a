/*
 * Serializable config for an MCP server reached by URL, enabled by default.
 */
package com.google.aiplugin.mcp.config

import kotlinx.serialization.Serializable

@Serializable
data class HttpMcpServerConfig(
    val url: String,
    override val enabled: Boolean = true,
) : McpServerConfig
