// Stands in for an MCP server that a user adds in the AI assistant's MCP settings (mcp.json): a
// stdio server on the MCP Kotlin SDK offering one tool, "add", whose result is the sum of its
// arguments.
package mcpserver

import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

fun main() = runBlocking {
  val server = Server(
    Implementation(name = "standin-mcp-server", version = "1.0"),
    ServerOptions(capabilities = ServerCapabilities(tools = ServerCapabilities.Tools(listChanged = false))),
  )
  server.addTool(
    name = "add",
    description = "Adds the numbers a and b and returns their sum.",
    inputSchema = ToolSchema(
      properties = buildJsonObject {
        putJsonObject("a") { put("type", "number") }
        putJsonObject("b") { put("type", "number") }
      },
      required = listOf("a", "b"),
    ),
  ) { request ->
    val args = request.arguments
    val a = args?.get("a")?.jsonPrimitive?.doubleOrNull
    val b = args?.get("b")?.jsonPrimitive?.doubleOrNull
    if (a == null || b == null) {
      CallToolResult(content = listOf(TextContent("a and b must be numbers")), isError = true)
    } else {
      val sum = a + b
      val text = if (sum == Math.rint(sum) && Math.abs(sum) < 1e15) sum.toLong().toString() else sum.toString()
      CallToolResult(content = listOf(TextContent(text)))
    }
  }
  val closed = CompletableDeferred<Unit>()
  val session = server.createSession(StdioServerTransport(System.`in`.asSource().buffered(), System.out.asSink().buffered()))
  // The client closing its end of standard input ends the session, and the program.
  session.onClose { closed.complete(Unit) }
  closed.await()
}
