// Stand-in for the Play Developer API's findings service: answers, over HTTP on a loopback port, the findings of each
// app that its data holds. The data is a JSON object mapping each package name to its ListFindingsResponse.
//   GET /androidpublisher/v3/applications                   -> {"applications": [package names]}
//   GET /androidpublisher/v3/applications/{package}/findings -> the app's ListFindingsResponse; 404 for an unknown app
package play.standin

import com.google.gson.JsonParser
import com.google.play.androidpublisher.v3.ListFindingsResponse
import com.google.protobuf.util.JsonFormat
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

class PlayFindingsServer(private val findings: Map<String, ListFindingsResponse>, port: Int = 0) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  val port: Int
    get() = server.address.port

  init {
    server.createContext("/androidpublisher/v3/applications") { exchange -> exchange.use { answer(it) } }
  }

  fun start() = apply { server.start() }

  fun stop() = server.stop(0)

  private fun answer(exchange: HttpExchange) {
    val parts = exchange.requestURI.path.removePrefix("/androidpublisher/v3/applications").split('/').filter { it.isNotEmpty() }
    when {
      exchange.requestMethod != "GET" -> send(exchange, 405, error("Method ${exchange.requestMethod} not allowed"))
      parts.isEmpty() -> send(exchange, 200, "{\"applications\": [${findings.keys.sorted().joinToString { "\"$it\"" }}]}")
      parts.size == 2 && parts[1] == "findings" -> {
        val response = findings[parts[0]]
        if (response == null) send(exchange, 404, error("Application ${parts[0]} not found"))
        else send(exchange, 200, JsonFormat.printer().print(response))
      }
      else -> send(exchange, 404, error("No such resource ${exchange.requestURI.path}"))
    }
  }

  private fun error(message: String) = "{\"error\": {\"message\": \"$message\"}}"

  private fun send(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  companion object {
    /** Reads the data file: a JSON object mapping each package name to its ListFindingsResponse. */
    fun readData(file: Path): Map<String, ListFindingsResponse> =
      JsonParser.parseString(Files.readString(file)).asJsonObject.entrySet().associate { (app, json) ->
        app to ListFindingsResponse.newBuilder().also { JsonFormat.parser().merge(json.toString(), it) }.build()
      }
  }
}

/** `PlayFindingsServer <data.json> [port]`: serves the findings in the data file (port 0: a free one). */
fun main(args: Array<String>) {
  val server = PlayFindingsServer(PlayFindingsServer.readData(Path.of(args[0])), args.getOrNull(1)?.toInt() ?: 0).start()
  println("Play findings stand-in on http://127.0.0.1:${server.port}")
}
