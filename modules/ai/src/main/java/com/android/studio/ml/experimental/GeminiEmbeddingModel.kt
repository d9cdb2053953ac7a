/*
 * Calls the Gemini REST API's embedding methods over plain HTTP. Each request becomes a JSON map
 * and is posted to baseUrl plus a method suffix, with the key as a query parameter. The raw
 * response text then goes to GeminiApiTypeDecoder. Instances come only from embeddingModel.
 */
package com.android.studio.ml.experimental

import com.android.tools.idea.studiobot.ContentEmbedding
import com.android.tools.idea.studiobot.EmbeddingModel
import com.android.tools.idea.studiobot.EmbeddingRequest
import com.google.gson.Gson
import com.intellij.util.SystemProperties
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** An embedding model of the Gemini REST API at [baseUrl] (`.../models/<id>`), called with [apiKey]. */
class GeminiEmbeddingModel private constructor(private val baseUrl: String, private val modelName: String, private val apiKey: String) : EmbeddingModel {
  override val maxLengthToRead = 8_000

  override val recommendedBatchSize = 100

  override suspend fun embedContent(request: EmbeddingRequest): ContentEmbedding =
    GeminiApiTypeDecoder.extractEmbeddingOrThrowError(post("embedContent", body(request)))

  /**
   * Each batch entry carries the model name as models/<id>, in addition to the model already named
   * in the URL.
   */
  override suspend fun batchEmbedContents(requests: List<EmbeddingRequest>): List<ContentEmbedding> =
    GeminiApiTypeDecoder.extractBatchEmbeddingsOrThrowError(post("batchEmbedContents", mapOf("requests" to requests.map { body(it) + ("model" to modelName) })))

  private fun body(request: EmbeddingRequest): Map<String, Any> =
    mapOf("content" to mapOf("parts" to listOf(mapOf("text" to request.text)))) +
      when (request) {
        is EmbeddingRequest.ForDocument -> mapOf("taskType" to "RETRIEVAL_DOCUMENT", "title" to request.title)
        is EmbeddingRequest.ForCodeRetrievalQuery -> mapOf("taskType" to "CODE_RETRIEVAL_QUERY")
      }

  /**
   * Runs on the IO dispatcher because HttpClient.send blocks. A new client is built per call, and
   * the body text is returned whatever the status code.
   */
  private suspend fun post(method: String, body: Any): String = withContext(Dispatchers.IO) {
    val request = HttpRequest.newBuilder(URI("$baseUrl:$method?key=$apiKey"))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(Gson().toJson(body)))
      .build()
    HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
  }

  companion object {
    /**
     * The gemini.api.base.url system property, when set, replaces the default base.
     */
    private val GEMINI_REST_API_V1_BASE_URL: String =
      System.getProperty("gemini.api.base.url") ?: "https://generativelanguage.googleapis.com/v1beta"

    /** The embedding model [model] of the Gemini API at [apiBaseUrl], with the key of `~/gemini.key` (as [GeminiModel] reads it). */
    fun embeddingModel(model: GeminiEmbeddingModels, apiBaseUrl: String = GEMINI_REST_API_V1_BASE_URL): GeminiEmbeddingModel {
      // readText throws if the key file is missing; surrounding whitespace such as a trailing
      // newline is trimmed.
      val apiKey = File(SystemProperties.getUserHome(), "gemini.key").readText().trim()
      // For DEFAULT this gives the base <apiBaseUrl>/models/gemini-embedding-001 and the model
      // name models/gemini-embedding-001.
      return GeminiEmbeddingModel("$apiBaseUrl/models/${model.id}", "models/${model.id}", apiKey)
    }
  }
}
