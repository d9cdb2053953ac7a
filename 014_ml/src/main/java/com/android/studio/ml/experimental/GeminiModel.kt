/*
 * Sends prompts to the Gemini REST API's generateContent endpoint using a plain JDK HTTP client.
 * GeminiApiTypeEncoder turns a prompt and generation config into JSON, which is posted with the
 * API key in the query string. GeminiApiTypeDecoder decodes the response body into contents, and a
 * flow emits them. The key is fixed when the model is built: the companion reads it from a file in
 * the user's home directory, and the public constructor calls its provider once.
 */
package com.android.studio.ml.experimental

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.SystemProperties
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

internal val SUPPORTED_BLOB_TYPES: Set<MimeType> = setOf(MimeType.JPEG, MimeType.PNG, MimeType.WEBP, MimeType.HEIF, MimeType.HEIC)

/**
 * A barebones implementation of a model that uses the Gemini REST API directly.
 */
class GeminiModel private constructor(private val baseUrl: String, private val config: ModelConfig, private val apiKey: String) : Model {
  /** A model of the Gemini API at [apiBaseUrl] with the key [apiKeyProvider] gives (as 010's copy is called). */
  constructor(model: GeminiModels, apiBaseUrl: String = GEMINI_REST_API_V1_BASE_URL, apiKeyProvider: () -> String) :
    this("$apiBaseUrl/models/${model.id}", model.config, apiKeyProvider())

  override fun config() = config

  // The flow is cold, so no request is sent until it is collected, and each collection sends a
  // fresh request; decoded contents are emitted in order.
  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    val httpReq = toHttpRequest(prompt, config)
    val jsonResponse = try {
      // send blocks until the whole body arrives, which is why the flow runs on Dispatchers.IO.
      HttpClient.newHttpClient().send(httpReq, HttpResponse.BodyHandlers.ofString())
    }
    catch (t: Throwable) {
      // Every failure while sending, whatever its type, becomes an UNKNOWN status that carries the
      // original message.
      throw StatusRuntimeException(Status.UNKNOWN, t.message)
    }
    GeminiApiTypeDecoder.extractContent(jsonResponse.body()).forEach { emit(it) }
  }.flowOn(Dispatchers.IO)

  private fun toHttpRequest(prompt: Prompt, config: GenerationConfig): HttpRequest {
    val payload = GeminiApiTypeEncoder.toGeminiRequestJson(prompt, config)

    // Record last request for debugging.
    Logger.getInstance(GeminiModel::class.java).run {
      // At trace level each payload overwrites the same file in the home directory, so only the
      // latest request is kept.
      if (isTraceEnabled) {
        val lastRequestFile = File(SystemProperties.getUserHome(), "last_gemini_request.json")
        lastRequestFile.writeText(payload)
        println("Wrote last request to $lastRequestFile")
      }
    }

    // For example, a baseUrl ending in /models/X with key K gives the address
    // .../models/X:generateContent?key=K.
    return HttpRequest.newBuilder()
      .uri(URI("$baseUrl:generateContent?key=$apiKey"))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(payload))
      .build()
  }

  companion object {
    /** The Gemini REST API's address; the system property gemini.api.base.url points it elsewhere (a local stand-in). */
    internal val GEMINI_REST_API_V1_BASE_URL: String
      get() = System.getProperty("gemini.api.base.url") ?: "https://generativelanguage.googleapis.com/v1beta"

    /**
     * Create a [GeminiModel] instance communicating with the Gemini API available at [apiBaseUrl].
     */
    fun geminiModel(
      model: GeminiModels,
      apiBaseUrl: String = GEMINI_REST_API_V1_BASE_URL,
    ): GeminiModel {
      val keyFile = File(SystemProperties.getUserHome(), "gemini.key")
      // trim drops a trailing newline from the key file; a missing file throws IOException.
      val apiKey = keyFile.readText().trim()
      return GeminiModel(
        "${apiBaseUrl}/models/${model.id}",
        model.config,
        apiKey,
      )
    }
  }
}
