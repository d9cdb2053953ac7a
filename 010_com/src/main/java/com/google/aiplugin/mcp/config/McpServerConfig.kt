package com.google.aiplugin.mcp.config

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * One entry of `mcpServers` in mcp.json. The kind is told by its keys: `command` starts a local
 * stdio server, `httpUrl` connects over streamable HTTP and `url` over HTTP with server-sent
 * events.
 */
@Serializable(with = McpServerConfigSerializer::class)
interface McpServerConfig {
  val enabled: Boolean
}

/** A server started as a local process that speaks MCP on its standard input and output. */
@Serializable
data class LocalMcpServerConfig(
  val command: String,
  val args: List<String> = emptyList(),
  val env: Map<String, String> = emptyMap(),
  override val enabled: Boolean = true,
) : McpServerConfig

/** A server reached over HTTP with server-sent events; a [timeout] of zero or less sets none. */
@Serializable
data class HttpSSEMcpServerConfig(
  val url: String,
  val headers: Map<String, String> = emptyMap(),
  val timeout: Long = 0,
  override val enabled: Boolean = true,
) : McpServerConfig

/** A server reached over streamable HTTP; a [timeout] of zero or less sets none. */
@Serializable
data class StreamableHttpMcpServerConfig(
  val httpUrl: String,
  val headers: Map<String, String> = emptyMap(),
  val timeout: Long = 0,
  override val enabled: Boolean = true,
) : McpServerConfig

/** The content of mcp.json: its servers, and those turned off ([disabledServers]). */
@Serializable
data class McpServers(
  val mcpServers: Map<String, McpServerConfig> = emptyMap(),
  val disabledServers: Map<String, McpServerConfig> = emptyMap(),
)

object McpServerConfigSerializer : JsonContentPolymorphicSerializer<McpServerConfig>(McpServerConfig::class) {
  override fun selectDeserializer(element: JsonElement): DeserializationStrategy<McpServerConfig> {
    val keys = element.jsonObject.keys
    return when {
      "command" in keys -> LocalMcpServerConfig.serializer()
      "httpUrl" in keys -> StreamableHttpMcpServerConfig.serializer()
      "url" in keys -> HttpSSEMcpServerConfig.serializer()
      else -> throw IllegalArgumentException("An MCP server needs a command, an httpUrl or a url: $element")
    }
  }
}
