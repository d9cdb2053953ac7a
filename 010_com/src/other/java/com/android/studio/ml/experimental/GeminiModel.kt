package com.android.studio.ml.experimental

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.commands.BotCommands
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.Status.ABORTED
import com.android.tools.idea.studiobot.Status.DEADLINE_EXCEEDED
import com.android.tools.idea.studiobot.Status.FAILED_PRECONDITION
import com.android.tools.idea.studiobot.Status.INTERNAL
import com.android.tools.idea.studiobot.Status.INVALID_ARGUMENT
import com.android.tools.idea.studiobot.Status.NOT_FOUND
import com.android.tools.idea.studiobot.Status.PERMISSION_DENIED
import com.android.tools.idea.studiobot.Status.RESOURCE_EXHAUSTED
import com.android.tools.idea.studiobot.Status.UNAUTHENTICATED
import com.android.tools.idea.studiobot.Status.UNAVAILABLE
import com.android.tools.idea.studiobot.Status.UNKNOWN
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.common.hash.Hashing
import com.google.tools.intellij.aiplugin.logs.GeminiBackendLogger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.SystemProperties
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining
import io.ktor.utils.io.readUTF8Line
import io.ktor.utils.io.core.readText
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * This file implements the [Model] interface by using a custom Ktor client to directly call the
 * Gemini API backend via a plain REST call, rather than using the official generated clients.
 *
 * It constructs the request manually, sets the API key, and uses a streaming API to parse
 * responses as Server-Sent Events (SSE).
 */
@Suppress("UnstableApiUsage")
class GeminiModel
private constructor(
  private val baseUrl: String,
  private val config: ModelConfig,
  private val apiKeyProvider: () -> String,
  private val httpClient: HttpClient,
) : Model {

  /**
   * Creates a model for [model] at [apiBaseUrl]. If no [httpClient] is given, a client using the
   * Java engine is created.
   */
  constructor(
    model: GeminiModels,
    apiBaseUrl: String = GEMINI_REST_API_V1_BASE_URL,
    httpClient: HttpClient? = null,
    apiKeyProvider: () -> String,
  ) : this(
    baseUrl = "$apiBaseUrl/models/${model.id}",
    config = model.config,
    apiKeyProvider = apiKeyProvider,
    httpClient = httpClient ?: HttpClient(Java) {},
  )

  private val logger = Logger.getInstance(GeminiModel::class.java)
  private val backendLogger = GeminiBackendLogger.INSTANCE

  override fun config(): ModelConfig = config

  companion object {
    const val GEMINI_REST_API_V1_BASE_URL = "https://generativelanguage.googleapis.com/v1beta"
    private const val STUDIO_INTERNAL_API_KEY_SHA512 =
      "46fc38cd326845f9921ff3f3fbebf0b143647e8839e1852dc0bad892e0d198a630221abc91b41be55748661d490bec37e81f4e6d7f4a1d84687b255d76f61167"
    private const val SSE_DATA_PREFIX = "data:"
    private const val SSE_DONE_MARKER = "[DONE]"

    private const val DEBUG_REQUEST_FILENAME = "last_gemini_request.json"
  }

  // The flow is cold. Each collection reads the key, sends a new request and runs on
  // Dispatchers.IO.
  override fun generateContent(prompt: Prompt, config: GenerationConfig) =
    flow {
        val apiKey = apiKeyProvider() ?: throw StatusRuntimeException(ABORTED, "No API Key Provided")
        try {
          val request = GeminiApiTypeEncoder.toGeminiRequestJson(prompt, config)

          BotCommands.lastPrompt = request
          BotCommands.lastResponse = ""

          if (
            logger.isTraceEnabled ||
              StudioBotFlags.Companion.instance.isVerboseBackendTracingEnabled
          ) {
            backendLogger.info(request)
          }

          httpClient
            .preparePost {
              // The URL takes the form "<apiBaseUrl>/models/<id>:streamGenerateContent".
              url("${baseUrl}:streamGenerateContent")
              // alt=sse asks for the stream as Server-Sent Events. handleResponse still accepts a
              // plain JSON body.
              parameter("alt", "sse")
              parameter("key", apiKey)
              contentType(ContentType.Application.Json)
              setBody(request)

              if (ApplicationManager.getApplication().isInternal) {
                // On internal builds, a key matching the known internal key hash also sends the
                // privileged customer key and user id headers.
                val currentKey =
                  Hashing.sha512()
                    .hashString(apiKey.trim(), StandardCharsets.UTF_8)
                    .toString()

                // The hash is taken of the trimmed key, so surrounding whitespace still matches.
                // The headers carry the untrimmed key.
                if (currentKey == STUDIO_INTERNAL_API_KEY_SHA512) {
                  header("x-gemini-api-privileged-customer-key", apiKey)
                  header("x-gemini-api-privileged-user-id", SystemProperties.getUserName())
                }
              }
            }
            .execute { handleResponse(this, it) }
        } catch (e: CancellationException) {
          // Rethrown untouched so that cancelling the collector still cancels the flow rather than
          // being turned into a StatusRuntimeException by the catch-all below.
          throw e
        } catch (t: Throwable) {
          throw mapThrowableToStatusRuntimeException(t)
        }
      }
      .flowOn(Dispatchers.IO)

  /**
   * Processes the HTTP response, handling both standard JSON and Server-Sent Events (SSE).
   *
   * The Gemini API can return a single JSON object or a stream of SSE events. This function detects
   * the response type by inspecting the first line. If the first line starts with "data:", it's
   * treated as an SSE stream, and each line is processed individually. Otherwise, the entire
   * response is read as a single JSON string and decoded.
   */
  private suspend fun handleResponse(collector: FlowCollector<Content>, response: HttpResponse) {
    val channel = response.bodyAsChannel()
    val firstLine = channel.readUTF8Line()

    // An empty body is the only case in which the status is checked here. A 4xx or 5xx is rethrown
    // as the matching Ktor exception so that the mapping gives a status-specific code. An empty
    // success body ends as INTERNAL.
    if (firstLine == null) {
      val status = response.status
      if (!status.isSuccess()) {
        if (status.value in 400..499) {
          throw ClientRequestException(response, "")
        } else {
          throw ServerResponseException(response, "")
        }
      }

      throw StatusRuntimeException(INTERNAL, "No content in response")
    }

    // Check the first line to determine if it's a complete JSON body or the start of SSE
    if (firstLine.startsWith(SSE_DATA_PREFIX)) {
      // LLM returns a stream of SSE events.
      processSseLine(collector, firstLine)
      // Blank lines separate SSE events and are skipped. A null at end of stream is skipped too,
      // and the loop exits once the channel closes.
      while (!channel.isClosedForRead) {
        val line = channel.readUTF8Line()
        if (!line.isNullOrEmpty()) {
          processSseLine(collector, line)
        }
      }
    } else {
      // LLM returns a complete JSON body.
      val restOfBody = channel.readRemaining().readText()
      // readUTF8Line consumed the first line and its terminator, so a separator is put back before
      // it is joined to the rest of the body.
      val entireJsonBody = firstLine + System.lineSeparator() + restOfBody

      if (
        logger.isTraceEnabled ||
          StudioBotFlags.Companion.instance.isVerboseBackendTracingEnabled
      ) {
        backendLogger.info(entireJsonBody)
      }

      val contents = GeminiApiTypeDecoder.extractContent(entireJsonBody)
      for (content in contents) {
        collector.emit(content)
      }
    }
  }

  // A StatusRuntimeException, such as the one thrown for an empty response, passes through
  // unchanged. Every other throwable becomes a new one.
  private suspend fun mapThrowableToStatusRuntimeException(e: Throwable): StatusRuntimeException {
    return when (e) {
      is StatusRuntimeException -> e
      is ClientRequestException -> {
        // Known 4xx codes map to specific statuses, and any other 4xx becomes FAILED_PRECONDITION.
        when (e.response.status.value) {
          400 -> StatusRuntimeException(INVALID_ARGUMENT, "400 Bad Request.")
          401 -> StatusRuntimeException(UNAUTHENTICATED, "401 Unauthenticated.")
          403 -> StatusRuntimeException(PERMISSION_DENIED, "403 Forbidden.")
          404 -> StatusRuntimeException(NOT_FOUND, "404 Not Found.")
          429 -> StatusRuntimeException(RESOURCE_EXHAUSTED, "429 Rate limit exceeded.")
          else ->
            StatusRuntimeException(
              FAILED_PRECONDITION,
              "Client Error ${e.response.status}: ${e.message}",
            )
        }
      }
      is ServerResponseException -> {
        // Only 503 and 504 get their own statuses; every other 5xx becomes INTERNAL.
        when (e.response.status.value) {
          503 -> StatusRuntimeException(UNAVAILABLE, "503 Service Unavailable.")
          504 -> StatusRuntimeException(DEADLINE_EXCEEDED, "504 Gateway Timeout.")
          else ->
            StatusRuntimeException(INTERNAL, "Server Error ${e.response.status}: ${e.message}")
        }
      }
      is HttpRequestTimeoutException,
      is ConnectTimeoutException -> {
        StatusRuntimeException(DEADLINE_EXCEEDED, "Request timed out.")
      }
      is ClosedReceiveChannelException -> {
        // This is not an IOException, so it needs its own branch. It reports a stream that ended
        // mid-read as UNAVAILABLE.
        StatusRuntimeException(
          UNAVAILABLE,
          "Connection closed unexpectedly during response streaming.",
        )
      }
      is IOException -> {
        StatusRuntimeException(INTERNAL, "An I/O error occurred.")
      }
      else -> {
        // e.message may be null, so the status can carry no description.
        StatusRuntimeException(UNKNOWN, e.message)
      }
    }
  }

  /**
   * Parses a single line from an SSE stream.
   *
   * This function ignores lines that are not data fields, such as comments, event types, or retry
   * directives. For data lines, it extracts the JSON payload, safely handling whitespace and
   * ignoring the `[DONE]` marker.
   */
  private suspend fun processSseLine(collector: FlowCollector<Content>, line: String) {
    if (
      logger.isTraceEnabled ||
        StudioBotFlags.Companion.instance.isVerboseBackendTracingEnabled
    ) {
      backendLogger.info(line)
    }

    // Every line is logged before this check, so traces show event, comment and retry lines as
    // well as data.
    if (!line.startsWith(SSE_DATA_PREFIX)) return
    // Handles momentary blank lines and potential trailing whitespace around data lines.
    val jsonData = line.substringAfter(SSE_DATA_PREFIX).trim()
    // The [DONE] marker and a bare "data:" carry no JSON and are not decoded.
    if (jsonData.isNotEmpty() && jsonData != SSE_DONE_MARKER) {
      // The payload is appended, so lastResponse holds every line of the current request. Both it
      // and lastPrompt are reset on each request.
      BotCommands.lastResponse += jsonData
      val contents = GeminiApiTypeDecoder.extractContent(jsonData)
      // Remove internal signature events before emitting
      contents.filterNot { it is Content.ThoughtSignature }.forEach { collector.emit(it) }
    }
  }
}
