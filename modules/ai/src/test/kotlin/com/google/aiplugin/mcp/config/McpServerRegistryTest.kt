/*
 * Checks how McpServerRegistry reacts to a server whose command cannot start, and how mcp.json
 * entries decode into the three server config types.
 */
package com.google.aiplugin.mcp.config

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class McpServerRegistryTest {
  @Test
  fun `a server whose command fails to start is reported and gets no client`() = runBlocking {
    // A SupervisorJob keeps one failed child from cancelling the scope's other work; the scope is
    // cancelled in finally to stop whatever the registry started.
    val scope = CoroutineScope(SupervisorJob())
    val err = ByteArrayOutputStream()
    val oldErr = System.err
    // The failure is reported on standard error, so System.err is swapped for an autoflushing
    // buffer and put back in finally.
    System.setErr(PrintStream(err, true))
    try {
      val registry = McpServerRegistry(
        mapOf("broken" to LocalMcpServerConfig(command = "/nonexistent/mcp-server"), "off" to LocalMcpServerConfig("x", enabled = false)),
        scope,
      )
      // Start-up runs in the background, so this polls the buffer every 50 ms for up to 30 seconds
      // until the report for broken appears.
      withTimeout(30_000) { while (!err.toString().contains("Could not start the MCP server broken")) delay(50) }
      // No server has a client: broken failed to start and off is disabled.
      assertTrue(registry.getClients().isEmpty())
    } finally {
      System.setErr(oldErr)
      scope.cancel()
    }
  }

  @Test
  fun `mcp json entries are told apart by their keys`() {
    // ignoreUnknownKeys lets entries carry fields the config classes don't declare; which keys an
    // entry has decides its type: command gives a local server, url an SSE server, httpUrl a
    // streamable HTTP one.
    val servers = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }.decodeFromString(
      McpServers.serializer(),
      """{"mcpServers": {"a": {"command": "npx", "args": ["-y", "x"]}, "b": {"url": "http://localhost:1/sse", "enabled": false},
         "c": {"httpUrl": "http://localhost:1/mcp", "timeout": 5}}}""",
    ).mcpServers
    assertEquals(LocalMcpServerConfig("npx", listOf("-y", "x")), servers["a"])
    // Fields absent from the JSON, such as args for b, take the classes' defaults.
    assertEquals(HttpSSEMcpServerConfig("http://localhost:1/sse", enabled = false), servers["b"])
    assertEquals(StreamableHttpMcpServerConfig("http://localhost:1/mcp", timeout = 5), servers["c"])
  }
}
