// Stand-in for the Cuttlefish Host Orchestrator REST server: cvds live in memory, each operation finishes at once.
package cuttlefish.host

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Each request is handled under one lock, and an operation's work of creating, starting, stopping
 * or deleting a group's devices runs before its POST answers with done false, its result kept
 * until the first :wait removes it; the real Host Orchestrator runs operations in the background,
 * so a wait there can block while the work goes on.
 */
class HostOrchestrator(port: Int, private val adbPorts: IntRange) : AutoCloseable {
  private val gson = Gson()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val cvds = mutableListOf<Cvd>()
  private val operations = mutableMapOf<String, Pair<Int, Any>>()
  private var lastGroup = 0
  private var lastOperation = 0
  val port: Int
    get() = server.address.port

  init {
    server.createContext("/") { exchange -> synchronized(this) { exchange.use { handle(it) } } }
    server.start()
  }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path.trimEnd('/').split("/").drop(1)
    val method = exchange.requestMethod
    when {
      path == listOf("cvds") && method == "GET" -> reply(exchange, 200, mapOf("cvds" to cvds.map { it.toJson() }))
      path == listOf("cvds") && method == "POST" -> create(exchange)
      path.size == 3 && path[0] == "operations" && path[2] == ":wait" && method == "POST" ->
        operations.remove(path[1])?.let { (status, body) -> reply(exchange, status, body) }
          ?: error(exchange, 404, "Operation not found", path[1])
      path.size >= 2 && path[0] == "cvds" -> {
        val group = cvds.filter { it.group == path[1] }
        if (group.isEmpty()) return error(exchange, 404, "Group not found", path[1])
        val work: (Cvd) -> Unit =
          when {
            path.size == 2 && method == "DELETE" -> { cvd -> cvd.stop(); cvds.remove(cvd) }
            path.size == 3 && path[2] == ":start" && method == "POST" -> Cvd::start
            path.size == 3 && path[2] == ":stop" && method == "POST" -> Cvd::stop
            else -> return error(exchange, 404, "Not found", exchange.requestURI.path)
          }
        operation(exchange) { group.forEach(work); emptyMap<String, Any>() }
      }
      else -> error(exchange, 404, "Not found", exchange.requestURI.path)
    }
  }

  /** Creates and starts one group holding an instance for each one the environment names. */
  private fun create(exchange: HttpExchange) {
    val env = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)?.getAsJsonObject("env_config")
      ?: return error(exchange, 400, "Bad request", "env_config is missing")
    val common = env.getAsJsonObject("common")
    val instances = env.getAsJsonArray("instances")?.map { it.asJsonObject } ?: emptyList()
    if (instances.isEmpty()) return error(exchange, 400, "Bad request", "no instances")
    // A build is named by the host package or an instance's default build; local ones must be folders.
    val builds = listOfNotNull(common?.get("hostPackage")?.asString) +
      instances.mapNotNull { it.getAsJsonObject("disk")?.get("defaultBuild")?.asString }
    if (builds.isEmpty()) return error(exchange, 400, "No build", "neither a host package nor a default build is set")
    builds.firstOrNull { it.startsWith("/") && !File(it).isDirectory }
      ?.let { return error(exchange, 400, "Invalid build", "$it is not a directory") }
    val group = common?.get("groupName")?.asString ?: "cvd_${++lastGroup}"
    if (cvds.any { it.group == group }) return error(exchange, 409, "Group exists", group)
    val free = adbPorts.filter { port -> cvds.none { it.adbPort == port } }
    if (free.size < instances.size) return error(exchange, 503, "No free adb port", "$adbPorts")
    val created = instances.mapIndexed { i, instance ->
      Cvd(group, instance.get("name")?.asString ?: "${i + 1}", free[i], instance.get("importTemplate")?.asString ?: "default")
    }
    cvds += created
    operation(exchange) { created.forEach { it.start() }; mapOf("cvds" to created.map { it.toJson() }) }
  }

  /** Runs [work] as an operation; its result, or its failure as a 500 error, is the answer to the operation's wait. */
  private fun operation(exchange: HttpExchange, work: () -> Any) {
    val id = "op-${++lastOperation}"
    operations[id] = try { 200 to work() } catch (e: Exception) { 500 to mapOf("error" to "Operation failed", "details" to "$e") }
    reply(exchange, 200, mapOf("name" to id, "done" to false))
  }

  private fun error(exchange: HttpExchange, status: Int, error: String, details: String) =
    reply(exchange, status, mapOf("error" to error, "details" to details))

  private fun reply(exchange: HttpExchange, status: Int, body: Any) {
    val bytes = gson.toJson(body).toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  override fun close() {
    cvds.forEach { it.stop() }
    server.stop(0)
  }
}
