package com.google.aiplugin.mcp.config

import com.intellij.openapi.components.service
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** One server of an MCP registry: its [name] (e.g. `io.github.user/weather`), how it is run ([packages]) or reached ([remotes]). */
@Serializable
data class McpRegistryEntry(
  val name: String,
  val title: String? = null,
  val description: String = "",
  val version: String? = null,
  val packages: List<McpRegistryPackage> = emptyList(),
  val remotes: List<McpRegistryRemote> = emptyList(),
)

/** A package that runs a registry server locally: its registry (`npm`, `pypi`, `oci`/`docker`, ...) and identifier. */
@Serializable
data class McpRegistryPackage(
  val registryType: String,
  val identifier: String,
  val version: String? = null,
  val runtimeHint: String? = null,
)

/** A registry server reached over the network: its transport ([type], `sse` or `streamable-http`) and [url]. */
@Serializable
data class McpRegistryRemote(val type: String, val url: String)

/** A registry server whose transport the IDE does not know: it is not started. */
object UnknownMcpServerConfig : McpServerConfig {
  override val enabled: Boolean = false
}

/**
 * Reads an MCP registry's server list (`GET <registry>/v0/servers?search=<query>`, answered as
 * `{"servers": [...]}`, each server itself or under `"server"`). Application service.
 */
class McpRegistryService {
  sealed interface FetchResult {
    data class Success(val servers: List<McpRegistryEntry>) : FetchResult

    data class Error(val message: String) : FetchResult
  }

  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
  private val json = Json { ignoreUnknownKeys = true }

  suspend fun fetchServers(registryUrl: String, query: String): FetchResult = withContext(Dispatchers.IO) {
    try {
      val uri = URI("${registryUrl.trimEnd('/')}/v0/servers?limit=100" +
        if (query.isBlank()) "" else "&search=${URLEncoder.encode(query, Charsets.UTF_8)}")
      val response = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofString())
      if (response.statusCode() != 200) return@withContext FetchResult.Error("The MCP registry answered ${response.statusCode()}")
      val servers = json.parseToJsonElement(response.body()).jsonObject["servers"]?.jsonArray.orEmpty().map { element ->
        json.decodeFromJsonElement<McpRegistryEntry>((element.jsonObject["server"] as? JsonObject) ?: element)
      }
      FetchResult.Success(servers)
    } catch (e: Exception) {
      FetchResult.Error("Couldn't reach the MCP registry at $registryUrl: ${e.message ?: e.javaClass.simpleName}")
    }
  }

  companion object {
    /** The registry the MCP settings browse: `-Dmcp.registry.url`, else the public MCP registry. */
    val registryUrl: String
      get() = System.getProperty("mcp.registry.url") ?: "https://registry.modelcontextprotocol.io"

    fun getInstance(): McpRegistryService = service()
  }
}
