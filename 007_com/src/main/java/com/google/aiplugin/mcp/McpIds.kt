package com.google.aiplugin.mcp

import io.modelcontextprotocol.kotlin.sdk.client.Client

/** The name an MCP server gives itself when it connects; "mcp" before it has. */
fun id(client: Client): String = client.serverVersion?.name ?: "mcp"
