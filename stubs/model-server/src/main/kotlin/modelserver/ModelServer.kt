// Stand-in for a local model server speaking the OpenAI chat API as LM Studio serves it: POST /v1/chat/completions
// (streamed as server-sent events, or one JSON answer when "stream" is false) and GET api/v0/models. It listens
// on the loopback address only; port 0 takes a free one.
package modelserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ModelServer(
  port: Int = 0,
  private val chunkDelayMillis: Long = 30,
  /** The folder of pages the Gemini API's web search searches ([WebSearchReply]). */
  private val webDir: Path? = System.getProperty("model.server.web.dir")?.let { Path.of(it) },
) : AutoCloseable {
  private val gson = GsonBuilder().serializeNulls().create()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val requests = AtomicInteger()

  /** The port it listens on. */
  val port: Int
    get() = server.address.port

  /** The base URL of its OpenAI-compatible API. */
  val openAiBaseUrl: String
    get() = "http://localhost:$port/v1"

  init {
    server.executor = Executors.newCachedThreadPool { Thread(it, "model-server").apply { isDaemon = true } }
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path.trimEnd('/')
    when {
      exchange.requestMethod == "POST" && (path == "/v1/chat/completions" || path == "/chat/completions") -> chat(exchange)
      exchange.requestMethod == "GET" && (path == "/api/v0/models" || path == "/v1/models") ->
        json(exchange, 200, mapOf("object" to "list", "data" to listOf(model(MODEL_ID))))
      exchange.requestMethod == "GET" && path.startsWith("/api/v0/models/") ->
        path.removePrefix("/api/v0/models/").let { id ->
          if (id == MODEL_ID) json(exchange, 200, model(id)) else json(exchange, 404, error("No model $id"))
        }
      exchange.requestMethod == "GET" && path.endsWith("/v1beta/models") -> geminiModels(exchange)
      exchange.requestMethod == "POST" && GeminiApi.handles(path) -> gemini(exchange, path.endsWith(":streamGenerateContent"))
      exchange.requestMethod == "POST" && EmbeddingReply.handles(path) -> embed(exchange, path.endsWith(":batchEmbedContents"))
      else -> json(exchange, 404, error("Not found: ${exchange.requestMethod} ${exchange.requestURI.path}"))
    }
  }

  private fun model(id: String) =
    mapOf("id" to id, "object" to "model", "type" to "llm", "publisher" to "stand-in", "arch" to "echo",
          "state" to "loaded", "max_context_length" to 32768)

  private fun error(message: String) = mapOf("error" to mapOf("message" to message, "type" to "invalid_request_error"))

  private fun chat(exchange: HttpExchange) {
    val request = runCatching { gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java) }.getOrNull()
    if (request == null || !request.has("messages")) return json(exchange, 400, error("The body needs \"messages\"."))
    val id = "chatcmpl-${requests.incrementAndGet()}"
    val model = request.get("model")?.asString ?: MODEL_ID
    val reply = ChatReply.of(request)
    val stream = request.get("stream")?.asBoolean ?: false
    if (!stream) return json(exchange, 200, completion(id, model, reply))

    exchange.responseHeaders.add("Content-Type", "text/event-stream")
    exchange.responseHeaders.add("Cache-Control", "no-cache")
    exchange.sendResponseHeaders(200, 0)
    val out = exchange.responseBody
    fun send(delta: Map<String, Any?>, finishReason: String? = null) {
      val chunk = mapOf(
        "id" to id, "object" to "chat.completion.chunk", "created" to System.currentTimeMillis() / 1000,
        "model" to model,
        "choices" to listOf(mapOf("index" to 0, "delta" to delta, "finish_reason" to finishReason, "logprobs" to null)),
      )
      out.write("data: ${gson.toJson(chunk)}\n\n".toByteArray())
      out.flush()
    }
    // Every delta names the assistant role: the client hands on the text it has gathered when a delta has a role.
    when (reply) {
      is ChatReply.Text -> {
        for (piece in pieces(reply.text)) {
          send(mapOf("role" to "assistant", "content" to piece))
          if (chunkDelayMillis > 0) Thread.sleep(chunkDelayMillis)
        }
        send(emptyMap(), "stop")
      }
      is ChatReply.ToolCall -> {
        send(mapOf("role" to "assistant", "tool_calls" to listOf(toolCall(reply, index = 0))))
        send(emptyMap(), "tool_calls")
      }
    }
    out.write("data: [DONE]\n\n".toByteArray())
    out.flush()
  }

  /** A Gemini API request (it needs a key); a streamed answer comes as server-sent events, a text in pieces. */
  private fun gemini(exchange: HttpExchange, stream: Boolean) {
    val key = exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
    if (key.isNullOrBlank()) return json(exchange, 400, mapOf("error" to mapOf("code" to 400, "message" to "No API key.", "status" to "INVALID_ARGUMENT")))
    val request = runCatching { gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java) }.getOrNull()
    if (request == null || !request.has("contents")) {
      return json(exchange, 400, mapOf("error" to mapOf("code" to 400, "message" to "The body needs \"contents\".", "status" to "INVALID_ARGUMENT")))
    }
    requests.incrementAndGet()
    val chatRequest = GeminiApi.toChatRequest(request)
    val reply = if (WebSearchReply.asked(request)) WebSearchReply.of(chatRequest, webDir) else ChatReply.of(chatRequest)
    if (!stream) return json(exchange, 200, GeminiApi.candidate(reply))
    exchange.responseHeaders.add("Content-Type", "text/event-stream")
    exchange.sendResponseHeaders(200, 0)
    val chunks = if (reply is ChatReply.Text) pieces(reply.text).map { ChatReply.Text(it) } else listOf(reply)
    for (chunk in chunks) {
      exchange.responseBody.write("data: ${gson.toJson(GeminiApi.candidate(chunk))}\n\n".toByteArray())
      exchange.responseBody.flush()
      if (chunkDelayMillis > 0 && chunk is ChatReply.Text) Thread.sleep(chunkDelayMillis)
    }
  }

  /** The Gemini API's model list (it needs a key, as the content requests do): the one model this server is. */
  private fun geminiModels(exchange: HttpExchange) {
    val key = exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
    if (key.isNullOrBlank()) return json(exchange, 400, mapOf("error" to mapOf("code" to 400, "message" to "No API key.", "status" to "INVALID_ARGUMENT")))
    json(exchange, 200, mapOf("models" to listOf(mapOf("name" to "models/$MODEL_ID", "displayName" to "Stand-in echo", "inputTokenLimit" to 32768,
      "outputTokenLimit" to 8192, "supportedGenerationMethods" to listOf("generateContent", "streamGenerateContent")))))
  }

  /** A Gemini API embedding request (it needs a key, as the content requests do). */
  private fun embed(exchange: HttpExchange, batch: Boolean) {
    val key = exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
    if (key.isNullOrBlank()) return json(exchange, 400, mapOf("error" to mapOf("code" to 400, "message" to "No API key.", "status" to "INVALID_ARGUMENT")))
    val request = runCatching { gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java) }.getOrNull()
      ?: return json(exchange, 400, mapOf("error" to mapOf("code" to 400, "message" to "The body is no JSON object.", "status" to "INVALID_ARGUMENT")))
    requests.incrementAndGet()
    json(exchange, 200, EmbeddingReply.of(request, batch))
  }

  /** The tool call's id is the tool's name, as the client names the calls it sends back. */
  private fun toolCall(call: ChatReply.ToolCall, index: Int?) =
    mapOf("id" to call.name, "type" to "function", "function" to mapOf("name" to call.name, "arguments" to call.arguments)) +
      (if (index != null) mapOf("index" to index) else emptyMap())

  private fun completion(id: String, model: String, reply: ChatReply): Map<String, Any?> {
    val message = when (reply) {
      is ChatReply.Text -> mapOf("role" to "assistant", "content" to reply.text)
      is ChatReply.ToolCall -> mapOf("role" to "assistant", "content" to null, "tool_calls" to listOf(toolCall(reply, null)))
    }
    val finish = if (reply is ChatReply.ToolCall) "tool_calls" else "stop"
    return mapOf(
      "id" to id, "object" to "chat.completion", "created" to System.currentTimeMillis() / 1000, "model" to model,
      "choices" to listOf(mapOf("index" to 0, "message" to message, "finish_reason" to finish, "logprobs" to null)),
    )
  }

  /** The text in pieces of a few words each, the spaces kept, so that the pieces joined give the text back. */
  private fun pieces(text: String): List<String> = Regex("(?:\\S+\\s*){1,3}|\\s+").findAll(text).map { it.value }.toList()

  private fun json(exchange: HttpExchange, status: Int, body: Any) {
    val bytes = gson.toJson(body).toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  override fun close() = server.stop(0)

  companion object {
    /** The one model it serves. */
    const val MODEL_ID = "stand-in-echo"
  }
}
