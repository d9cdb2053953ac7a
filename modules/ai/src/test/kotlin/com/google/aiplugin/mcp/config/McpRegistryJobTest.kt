/*
 * Serves two registry entries from a local RegistryServer and runs the settings' search task
 * against it, checking the state it fills in: the found list, the error text and the fetching
 * flag. The found entry is then turned into a local server config and merged into an mcp.json
 * text, a name the registry lacks is looked up, and a search against a port with no listener
 * checks the error path.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.runtime.mutableStateOf
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import mcpregistry.RegistryServer
import org.junit.jupiter.api.Test

/** The MCP settings' registry search against the registry stand-in. */
class McpRegistryJobTest {
  /**
   * One entry installs from a package and the other is reached at a remote URL; only the first
   * matches the search below.
   */
  private val servers = Json.parseToJsonElement("""[
    {"name": "io.github.acme/weather", "description": "Forecasts", "packages": [{"registryType": "npm", "identifier": "@acme/weather-mcp"}]},
    {"name": "io.github.acme/notes", "description": "Notes over HTTP", "remotes": [{"type": "streamable-http", "url": "http://127.0.0.1:9/mcp"}]}
  ]""").jsonArray.map { it.jsonObject }

  @Test
  fun `a search lists the matching servers with their configuration, a missing entry is none and an unreachable registry is reported`() = runBlocking {
    RegistryServer(0, servers).use { registry ->
      val url = "http://127.0.0.1:${registry.port}"
      val found = mutableStateOf(emptyList<McpRegistryEntry>())
      // error and fetching start at values the task must change, so the test can see it clear the
      // error and end fetching.
      val error = mutableStateOf<String?>("earlier error")
      val fetching = mutableStateOf(true)

      // The search text is upper case, yet the weather entry is found, so the search as a whole
      // ignores case.
      RegistrySearchTask(McpRegistryService(), url, "WEATHER", found, error, fetching).run()
      assertEquals(listOf("io.github.acme/weather"), found.value.map { it.name })
      assertNull(error.value)
      assertFalse(fetching.value)
      // A package entry becomes a LocalMcpServerConfig that runs its identifier through npx with
      // -y.
      val config = found.value.single().toMcpServerConfig()!!
      assertEquals(LocalMcpServerConfig("npx", listOf("-y", "@acme/weather-mcp")), config)
      // The new server is added under its name beside the existing one; the result is parsed again
      // so the comparison ignores formatting.
      assertEquals(
        """{"mcpServers":{"calc":{"command":"java"},"weather":{"command":"npx","args":["-y","@acme/weather-mcp"]}}}""",
        Json.parseToJsonElement(addServerToConfig("""{"mcpServers": {"calc": {"command": "java"}}}""", "weather", config)).toString(),
      )
      // An entry the registry doesn't hold yields null rather than an error.
      assertNull(fetchNamedRegistryEntry(McpRegistryService(), url, "io.github.acme/missing"))

      // The request to port 1 fails, and the task empties the list left by the earlier search and
      // sets the error.
      RegistrySearchTask(McpRegistryService(), "http://127.0.0.1:1", "notes", found, error, fetching).run()
      assertTrue(found.value.isEmpty())
      assertTrue(error.value!!.startsWith("Couldn't reach the MCP registry"), error.value)
    }
  }
}
