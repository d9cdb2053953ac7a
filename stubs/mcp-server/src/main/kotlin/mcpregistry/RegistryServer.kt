// Stand-in for an MCP registry (the server list the IDE's MCP settings browse): serves on 127.0.0.1
// `GET /v0/servers?search=<text>&limit=<n>` as `{"servers": [{"server": {...}}, ...], "metadata": {"count": n}}`, the
// servers of a JSON file (an array of server objects: name, title, description, packages, remotes) whose name, title
// or description contains the search text, in any case. `mcpregistry.RegistryServerKt <servers.json> [port]`.
package mcpregistry

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RegistryServer(port: Int, private val servers: List<JsonObject>) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  val port: Int get() = server.address.port

  init {
    server.createContext("/v0/servers") { exchange ->
      val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
      val search = query["search"].orEmpty().lowercase()
      val limit = query["limit"]?.toIntOrNull() ?: 30
      val found = servers.filter { server ->
        listOf("name", "title", "description").any { key ->
          (server[key] as? JsonPrimitive)?.contentOrNull?.lowercase()?.contains(search) == true
        }
      }.take(limit)
      val body = JsonObject(mapOf(
        "servers" to JsonArray(found.map { JsonObject(mapOf("server" to it)) }),
        "metadata" to JsonObject(mapOf("count" to JsonPrimitive(found.size))),
      )).toString().toByteArray()
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(if (exchange.requestMethod == "GET") 200 else 405, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
  if (args.isEmpty()) {
    System.err.println("usage: mcpregistry.RegistryServerKt <servers.json> [port]")
    kotlin.system.exitProcess(2)
  }
  val servers = Json.parseToJsonElement(File(args[0]).readText()).jsonArray.map { it.jsonObject }
  val registry = RegistryServer(args.getOrNull(1)?.toInt() ?: 7900, servers)
  println("MCP registry stand-in on http://127.0.0.1:${registry.port} with ${servers.size} servers: " +
    servers.joinToString { it["name"]?.jsonPrimitive?.content.orEmpty() })
}
