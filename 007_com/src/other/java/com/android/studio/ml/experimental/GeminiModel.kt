/*
 * Sends a prompt to a remote generative model over HTTP and turns the reply into a flow of Content
 * items. generateContent asks apiKeyProvider for a key and has toHttpRequest encode the prompt
 * into a streaming POST. It sends the request on the IO dispatcher and decodes the body either as
 * one JSON document or line by line as server-sent events through processSseLine. Each request
 * resets, then fills, the shared BotCommands.lastPrompt and lastResponse fields.
 */
package com.android.studio.ml.experimental

import com.android.studio.ml.bot.commands.BotCommands
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.common.hash.Hashing
import com.google.common.net.UrlEscapers
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.SystemProperties
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Gemini binding for the generative model.
 */
class GeminiModel private constructor(
  private val baseUrl: String,
  private val config: ModelConfig,
  private val apiKeyProvider: () -> String?,
) : Model {
  /**
   * Builds the endpoint from the base URL, the /models/ path segment and the model id, and takes
   * the model's own config.
   */
  constructor(
    model: GeminiModels,
    apiBaseUrl: String = GEMINI_REST_API_V1_BASE_URL,
    apiKeyProvider: () -> String?
  ) : this(
    baseUrl = "$apiBaseUrl/models/${model.id}",
    config = model.config,
    apiKeyProvider = apiKeyProvider
  )

  override fun config(): ModelConfig = config

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    // A null key fails the flow with ABORTED before any request is built, so no network call is
    // made.
    val apiKey = apiKeyProvider() ?: throw StatusRuntimeException(Status.ABORTED, "No API Key Provided")
    val httpReq = prompt.toHttpRequest(config, apiKey)
    val response = try {
      // send blocks the calling thread, which is why the whole flow is moved to Dispatchers.IO
      // below.
      HttpClient.newHttpClient().send(httpReq, HttpResponse.BodyHandlers.ofInputStream())
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown as is, so it is not reported as an UNKNOWN status; any other
      // failure is wrapped with its message.
      throw e
    }
    catch (t: Throwable) {
      throw StatusRuntimeException(Status.UNKNOWN, t.message)
    }

    response.body().use { inputStream ->
      BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8)).use { reader ->
        val firstLine = reader.readLine() ?: return@flow
        if (!firstLine.startsWith("data:")) {
          // Not a server-sent event stream: decode the whole body as a single JSON document.
          val entireJsonBody = firstLine + reader.readText()
          // Unlike the event-stream path, thought signatures are not filtered out here and
          // lastResponse is not appended to.
          GeminiApiTypeDecoder.extractContent(entireJsonBody).forEach { emit(it) }
        }
        else {
          processSseLine(firstLine)
          // readLine already consumed the first line, so it is handled separately before the
          // remaining lines.
          reader.lines().iterator().forEach { line -> processSseLine(line) }
        }
      }
    }
  }.flowOn(Dispatchers.IO)

  private suspend fun FlowCollector<Content>.processSseLine(line: String) {
    // Handle the Server-Sent Events format.
    if (!line.startsWith("data:")) return

    val jsonData = line.substringAfter("data:").trim()
    // Blank data lines and the [DONE] terminator carry no JSON, so they are skipped before
    // decoding.
    if (jsonData.isEmpty() || jsonData == "[DONE]") {
      return
    }
    // Raw JSON of every event accumulates here after toHttpRequest cleared it for this request.
    BotCommands.lastResponse += jsonData
    GeminiApiTypeDecoder.extractContent(jsonData)
      .filterNot { it is Content.ThoughtSignature }
      .forEach { emit(it) }
  }

  private fun Prompt.toHttpRequest(config: GenerationConfig, apiKey: String): HttpRequest {
    val payload = GeminiApiTypeEncoder.toGeminiRequestJson(this, config)
    BotCommands.lastPrompt = payload
    BotCommands.lastResponse = ""
    if (Logger.getInstance(GeminiModel::class.java).isTraceEnabled) {
      val lastRequestFile = File(SystemProperties.getUserHome(), "last_gemini_request.json")
      lastRequestFile.writeText(payload)
      println("Wrote last request to ${lastRequestFile}")
    }
    // The key is escaped because it goes into the query string, next to alt=sse, which asks for an
    // event-stream response.
    val escapedApiKey = UrlEscapers.urlFormParameterEscaper().escape(apiKey)
    val requestBuilder =
      HttpRequest.newBuilder()
        .uri(URI("${baseUrl}:streamGenerateContent?alt=sse&key=${escapedApiKey}"))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(payload))

    if (ApplicationManager.getApplication().isInternal) {
      val studioInternalGeminiApiKeySha512 =
        "46fc38cd326845f9921ff3f3fbebf0b143647e8839e1852dc0bad892e0d198a630221abc91b41be55748661d490bec37e81f4e6d7f4a1d84687b255d76f61167"
      fun String.sha512(): String = Hashing.sha512().hashString(this.trim(), StandardCharsets.UTF_8).toString()
      // Only in internal builds, and only when the SHA-512 hex digest of the trimmed key equals
      // the fixed value, two extra headers carry the key and the local user name.
      if (apiKey.sha512() == studioInternalGeminiApiKeySha512) {
        requestBuilder.header("x-gemini-api-privileged-customer-key", apiKey)
        requestBuilder.header("x-gemini-api-privileged-user-id", SystemProperties.getUserName())
      }
    }

    return requestBuilder.build()
  }

  companion object {
    const val GEMINI_REST_API_V1_BASE_URL = "https://generativelanguage.googleapis.com/v1beta"
  }
}

/**
 * Internal visibility lets other files in the module check blob MIME types against this set.
 */
internal val SUPPORTED_BLOB_TYPES = setOf(MimeType.JPEG, MimeType.PNG, MimeType.WEBP, MimeType.HEIF, MimeType.HEIC)

private const val FENCED_CODE_BLOCK_MARKER = "```"
