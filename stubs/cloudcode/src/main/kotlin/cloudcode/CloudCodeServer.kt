// Stand-in for the Cloud Code API server (cloudcode-pa) the AI plug-in calls: POST /v1internal:<method> with a JSON
// body, GET /v1internal:<method> and GET /v1internal/operations/<id>. Each call needs a bearer token, which names the
// user. The tier check answers the free tier only (the paid tiers are listed as not allowed: nothing is bought here);
// onboarding to it gives the user a project, and chat, transform and completion then answer from the request's text.
// Experiments and model configs come from its state. It listens on the loopback address only; port 0 takes a free one.
package cloudcode

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class CloudCodeServer(
  port: Int = 0,
  flags: Map<String, String> = emptyMap(),
  models: Map<String, String> = emptyMap(),
  private val chunkDelayMillis: Long = 30,
) : AutoCloseable {
  private class User(var tierId: String? = null, var projectId: String? = null, val settings: MutableMap<String, Any?> = mutableMapOf())
  private class Failure(val code: Int, val status: String, message: String) : Exception(message)

  private val gson = GsonBuilder().disableHtmlEscaping().create()
  /**
   * Plain HTTP on the loopback address, whereas the real service is reached over HTTPS.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val users = ConcurrentHashMap<String, User>()
  private val operations = ConcurrentHashMap<String, Pair<User, String>>()
  private val traces = AtomicInteger()
  private val flags = flags.toMutableMap()
  private val models = models.ifEmpty { mapOf("cloudcode-stand-in" to "Cloud Code stand-in") }.toMutableMap()

  /** The number of usage metrics each project has been sent. */
  private val metricsReceived = ConcurrentHashMap<String, Int>()

  val port: Int
    get() = server.address.port

  /** The root URL the plug-in's endpoint setting takes. */
  val rootUrl: String
    get() = "http://127.0.0.1:$port/"

  init {
    server.executor = Executors.newCachedThreadPool { Thread(it, "cloudcode-server").apply { isDaemon = true } }
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
      .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    val trace = "stand-in-trace-${traces.incrementAndGet()}"
    exchange.responseHeaders.add("x-cloudaicompanion-trace-id", trace)
    try {
      val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
      // Any token other than an empty one or the text null is accepted as it is and keys the user,
      // whereas the real service rejects tokens that Google's OAuth does not accept.
      if (token.isNullOrEmpty() || token == "null") throw Failure(401, "UNAUTHENTICATED", "The request has no OAuth token.")
      val user = users.computeIfAbsent(token) { User() }
      val body = if (exchange.requestMethod == "POST") gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java) ?: JsonObject() else JsonObject()
      val method = path.removePrefix("/v1internal").removePrefix(":")
      when {
        path.startsWith("/v1internal/operations/") -> json(exchange, operation(path.removePrefix("/v1internal/")))
        method == "loadCodeAssist" -> json(exchange, loadCodeAssist(user))
        method == "onboardUser" -> json(exchange, onboardUser(token, user, body))
        method == "generateChat" -> json(exchange, Replies.chat(body.text("input"), onboarded(user, body), body))
        method == "streamGenerateChat" -> stream(exchange, Replies.chat(body.text("input"), onboarded(user, body), body))
        method == "transformCode" -> json(exchange, Replies.transform(body.text("input"), Replies.segments(body), onboarded(user, body)))
        method == "completeCode" -> json(exchange, Replies.complete(Replies.segments(body).also { onboarded(user, body) }))
        method == "listExperiments" ->
          json(exchange, mapOf("experimentIds" to flags.keys.indices.map { it + 1L }, "flags" to flags))
        method == "listModelConfigs" ->
          json(exchange, mapOf("modelConfigs" to models.map { (id, name) -> mapOf("id" to id, "displayName" to name) }))
        method == "recordCodeAssistMetrics" -> {
          metricsReceived.merge(body.text("project") ?: "", body.getAsJsonArray("metrics")?.size() ?: 0, Int::plus)
          json(exchange, emptyMap<String, Any>())
        }
        method == "getCodeAssistGlobalUserSetting" ->
          json(exchange, user.settings + ("cloudaicompanionProject" to (query["cloudaicompanionProject"] ?: user.projectId)))
        method == "setCodeAssistGlobalUserSetting" -> {
          body.entrySet().forEach { (key, value) -> user.settings[key] = gson.fromJson(value, Any::class.java) }
          json(exchange, user.settings)
        }
        method == "listRemoteRepositories" -> json(exchange, mapOf("repositories" to emptyList<Any>(), "scmSystems" to emptyList<Any>()))
        else -> throw Failure(404, "NOT_FOUND", "No method ${exchange.requestMethod} $path")
      }
    } catch (e: Failure) {
      json(exchange, mapOf("error" to mapOf("code" to e.code, "message" to e.message, "status" to e.status)), e.code)
    } catch (e: IllegalArgumentException) {
      json(exchange, mapOf("error" to mapOf("code" to 400, "message" to e.message, "status" to "INVALID_ARGUMENT")), 400)
    }
  }

  private fun loadCodeAssist(user: User): Map<String, Any?> =
    mapOf(
      "currentTier" to user.tierId?.let { tier(it) },
      "allowedTiers" to listOf(tier(FREE_TIER)),
      "ineligibleTiers" to PAID_TIERS.map { (id, name) ->
        mapOf("tierId" to id, "tierName" to name, "reasonCode" to "INELIGIBLE_ACCOUNT",
              "reasonMessage" to "This account has no $name subscription.")
      },
      "cloudaicompanionProject" to user.projectId,
    )

  private fun onboardUser(token: String, user: User, body: JsonObject): Map<String, Any?> {
    val tierId = body.text("tierId")
    if (tierId != FREE_TIER) throw Failure(403, "PERMISSION_DENIED", "Tier $tierId is not allowed for this account.")
    val project = body.text("cloudaicompanionProject") ?: "free-tier-${sha(token).take(8)}"
    val name = "operations/onboard-${operations.size + 1}"
    operations[name] = user to project
    user.tierId = tierId
    return mapOf("name" to name, "done" to false)
  }

  /** An onboarding finishes when it is first asked about: the user then has the project. */
  private fun operation(name: String): Map<String, Any?> {
    val (user, project) = operations[name] ?: throw Failure(404, "NOT_FOUND", "No operation $name")
    user.projectId = project
    return mapOf("name" to name, "done" to true,
                 "response" to mapOf("cloudaicompanionProject" to mapOf("id" to project, "name" to project)))
  }

  /** The user's tier, for a request that names the user's project; refused before onboarding. */
  private fun onboarded(user: User, body: JsonObject): String {
    val project = user.projectId ?: throw Failure(400, "FAILED_PRECONDITION", "The user is not onboarded to a tier.")
    val asked = body.text("project")
    if (!asked.isNullOrEmpty() && asked != project) throw Failure(403, "PERMISSION_DENIED", "Project $asked is not this user's.")
    return user.tierId!!
  }

  private fun tier(id: String): Map<String, Any?> =
    if (id == FREE_TIER) mapOf("id" to id, "name" to "Gemini Code Assist for individuals", "isDefault" to true,
                               "userDefinedCloudaicompanionProject" to false, "privacyNotice" to mapOf("showNotice" to true))
    else mapOf("id" to id, "name" to PAID_TIERS[id], "userDefinedCloudaicompanionProject" to true)

  /** The answer as a streamed JSON array, a few words a piece. */
  private fun stream(exchange: HttpExchange, answer: Map<String, Any?>) {
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, 0)
    val words = (answer["markdown"] as String).split(Regex("(?<= )"))
    val pieces = words.chunked(6).map { it.joinToString("") }
    pieces.forEachIndexed { i, piece ->
      val element = (if (i == 0) answer - "markdown" else emptyMap()) + ("markdown" to piece)
      exchange.responseBody.write(((if (i == 0) "[" else ",\n") + gson.toJson(element)).toByteArray())
      exchange.responseBody.flush()
      if (chunkDelayMillis > 0) Thread.sleep(chunkDelayMillis)
    }
    exchange.responseBody.write("]".toByteArray())
  }

  private fun json(exchange: HttpExchange, body: Any, status: Int = 200) {
    val bytes = gson.toJson(body).toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  override fun close() = server.stop(0)

  private fun JsonObject.text(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

  private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

  companion object {
    const val FREE_TIER = "free-tier"
    val PAID_TIERS = mapOf("standard-tier" to "Gemini Code Assist Standard", "enterprise-tier" to "Gemini Code Assist Enterprise")
  }
}
