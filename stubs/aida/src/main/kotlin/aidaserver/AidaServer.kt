// Stand-in for the AIDA model service (a remote Google service that cannot be had): a gRPC server on the loopback
// address that answers AidaService and AidaEventService by handing each request on to an OpenAI-compatible chat
// endpoint (stubs/model-server, or any local model server) and streaming that endpoint's answer back in AIDA's
// messages. Port 0 takes a free port.
package aidaserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.labs.aida.proto.AidaEventServiceGrpc
import com.google.labs.aida.proto.AidaServiceGrpc
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.CompletionResponse
import com.google.labs.aida.proto.Content
import com.google.labs.aida.proto.DoConversationRequest
import com.google.labs.aida.proto.DoConversationResponse
import com.google.labs.aida.proto.FunctionCall
import com.google.labs.aida.proto.FunctionCallChunk
import com.google.labs.aida.proto.GenerateCodeRequest
import com.google.labs.aida.proto.GenerateCodeResponse
import com.google.labs.aida.proto.GenerationSample
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.google.labs.aida.proto.RegisterClientEventResponse
import com.google.labs.aida.proto.ResponseMetadata
import com.google.labs.aida.proto.TextChunk
import io.grpc.Server
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** [modelBaseUrl] is the OpenAI API base of the model server, e.g. `http://localhost:7800/v1`. */
class AidaServer(port: Int = 0, private val modelBaseUrl: String) : AutoCloseable {
  private val gson = Gson()
  private val http = HttpClient.newHttpClient()
  private val rpcIds = AtomicLong()
  private val eventsBySession = ConcurrentHashMap<String, Int>()

  private val server: Server =
    NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
      .addService(Conversations())
      .addService(Events())
      .build()
      .start()

  /** The port it listens on. */
  val port: Int
    get() = server.port

  private inner class Conversations : AidaServiceGrpc.AidaServiceImplBase() {
    override fun doConversation(request: DoConversationRequest, observer: StreamObserver<DoConversationResponse>) =
      answer(observer) {
        val messages = mutableListOf<Map<String, Any?>>()
        val system = (listOf(request.preamble) + request.factsList.map { it.text }).filter { it.isNotBlank() }
        if (system.isNotEmpty()) messages += message("system", system.joinToString("\n\n"))
        (request.historicalContextsList + request.currentMessage).forEach { messages += openAiMessage(it) }
        val body = mutableMapOf<String, Any?>("model" to request.options.modelId.ifEmpty { null }, "messages" to messages, "stream" to true)
        if (request.functionDeclarationsCount > 0) {
          body["tools"] = request.functionDeclarationsList.map {
            mapOf("type" to "function", "function" to mapOf("name" to it.name, "description" to it.description,
              "parameters" to JsonParser.parseString(it.parametersJson.ifEmpty { "{}" })))
          }
        }
        val metadata = metadata()
        val calls = sortedMapOf<Int, Pair<StringBuilder, StringBuilder>>()
        stream(body) { delta ->
          delta.get("content")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }?.let {
            observer.onNext(DoConversationResponse.newBuilder().setTextChunk(TextChunk.newBuilder().setText(it)).setMetadata(metadata).build())
          }
          delta.getAsJsonArray("tool_calls")?.forEach { call ->
            val c = call.asJsonObject
            val (name, args) = calls.getOrPut(c.get("index")?.asInt ?: 0) { StringBuilder() to StringBuilder() }
            c.getAsJsonObject("function")?.let { f ->
              f.get("name")?.takeIf { it.isJsonPrimitive }?.let { name.append(it.asString) }
              f.get("arguments")?.takeIf { it.isJsonPrimitive }?.let { args.append(it.asString) }
            }
          }
        }
        calls.values.forEach { (name, args) ->
          val call = FunctionCall.newBuilder().setName(name.toString()).setArgsJson(args.toString())
          observer.onNext(DoConversationResponse.newBuilder().setFunctionCallChunk(FunctionCallChunk.newBuilder().setFunctionCall(call)).setMetadata(metadata).build())
        }
      }

    override fun generateCode(request: GenerateCodeRequest, observer: StreamObserver<GenerateCodeResponse>) =
      answer(observer) {
        val messages = request.generationHistoryList.map {
          message(if (it.entity == GenerateCodeRequest.GenerationChunk.Entity.MODEL) "assistant" else "user", it.text)
        }.toMutableList()
        val files = request.contextFilesList.joinToString("\n") { "${it.path}:\n${it.fullContent.ifEmpty { it.selectedContent }}" }
        if (request.prompt.isNotEmpty()) messages += message("user", listOf(request.prompt, files).filter { it.isNotEmpty() }.joinToString("\n\n"))
        val sample = GenerationSample.newBuilder().setGenerationString(complete(messages)).setScore(1.0)
        observer.onNext(GenerateCodeResponse.newBuilder().addSamples(sample).setMetadata(metadata()).build())
      }

    override fun completeCode(request: CompletionRequest, observer: StreamObserver<CompletionResponse>) =
      answer(observer) {
        val text = complete(listOf(message("user", request.prefix + "<caret>" + request.suffix)))
        val sample = GenerationSample.newBuilder().setGenerationString(text).setScore(1.0)
        observer.onNext(CompletionResponse.newBuilder().addGeneratedSamples(sample).setMetadata(metadata()).build())
      }
  }

  private inner class Events : AidaEventServiceGrpc.AidaEventServiceImplBase() {
    override fun registerClientEvent(request: RegisterClientEventRequest, observer: StreamObserver<RegisterClientEventResponse>) =
      answer(observer) {
        val count = eventsBySession.merge(request.metadata.sessionId, 1, Int::plus)!!
        println("client event $count of session ${request.metadata.sessionId}: ${request.doConversationClientEvent.toString().trim().replace(Regex("\\s+"), " ")}")
        observer.onNext(RegisterClientEventResponse.newBuilder().setEventsForSession(count).build())
      }
  }

  private fun metadata(): ResponseMetadata = ResponseMetadata.newBuilder().setRpcGlobalId(rpcIds.incrementAndGet()).build()

  private fun message(role: String, content: String) = mapOf<String, Any?>("role" to role, "content" to content)

  private fun openAiMessage(content: Content): Map<String, Any?> = when (content.entity) {
    Content.Entity.MODEL ->
      if (content.hasFunctionCall()) {
        val call = content.functionCall
        mapOf("role" to "assistant", "content" to content.text.ifEmpty { null }, "tool_calls" to listOf(
          mapOf("id" to call.name, "type" to "function", "function" to mapOf("name" to call.name, "arguments" to call.argsJson))))
      } else message("assistant", content.text)
    Content.Entity.FUNCTION -> mapOf("role" to "tool", "tool_call_id" to content.functionCall.name, "content" to content.functionResponseJson)
    else -> message("user", content.text)
  }

  /** Posts a streamed chat request and hands each chunk's delta to [onDelta]. */
  private fun stream(body: Map<String, Any?>, onDelta: (JsonObject) -> Unit) {
    val response = post(body, HttpResponse.BodyHandlers.ofLines())
    response.body().use { lines ->
      for (line in lines) {
        val data = line.removePrefix("data:").trim().takeIf { line.startsWith("data:") } ?: continue
        if (data == "[DONE]") break
        JsonParser.parseString(data).asJsonObject.getAsJsonArray("choices")?.firstOrNull()
          ?.asJsonObject?.getAsJsonObject("delta")?.let(onDelta)
      }
    }
  }

  /** Posts an unstreamed chat request and returns the answer's text. */
  private fun complete(messages: List<Map<String, Any?>>): String {
    val response = post(mapOf("messages" to messages, "stream" to false), HttpResponse.BodyHandlers.ofString())
    return JsonParser.parseString(response.body()).asJsonObject.getAsJsonArray("choices")[0].asJsonObject
      .getAsJsonObject("message").get("content")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
  }

  private fun <T> post(body: Map<String, Any?>, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
    val request = HttpRequest.newBuilder(URI.create(modelBaseUrl.trimEnd('/') + "/chat/completions"))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
      .build()
    val response = http.send(request, handler)
    if (response.statusCode() != 200) throw Status.UNAVAILABLE.withDescription("model server answered ${response.statusCode()}").asRuntimeException()
    return response
  }

  /** Runs [work] and completes [observer], passing a failure on as a gRPC status. */
  private fun <T> answer(observer: StreamObserver<T>, work: () -> Unit) {
    try {
      work()
      observer.onCompleted()
    } catch (e: io.grpc.StatusRuntimeException) {
      observer.onError(e)
    } catch (e: Exception) {
      observer.onError(Status.UNAVAILABLE.withDescription("model server: $e").withCause(e).asRuntimeException())
    }
  }

  override fun close() {
    server.shutdownNow()
  }
}
