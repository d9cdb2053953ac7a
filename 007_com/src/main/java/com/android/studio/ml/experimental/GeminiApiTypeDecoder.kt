/*
 * Decodes Gemini REST response bodies into Content lists or ContentEmbedding values. Each public
 * extractor parses the body with Gson into a private response shape. It throws if the body parses
 * to null or carries an error object, and otherwise maps the payload. Both throw helpers return
 * Nothing, so after a null or error check the compiler treats the checked value as handled. Every
 * failure surfaces as a StatusRuntimeException.
 */
package com.android.studio.ml.experimental

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.ContentEmbedding
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.diagnostic.Logger

internal object GeminiApiTypeDecoder {
  private data class Response(
    @SerializedName("candidates") val candidates: List<Candidate>?,
    @SerializedName("error") val error: Error?
  ) {
    data class Candidate(@SerializedName("content") val content: Message?)
  }

  private data class Error(
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("status") val status: String?
  )

  private data class Embedding(@SerializedName("values") val values: List<Float>)

  private data class EmbeddingResponse(
    @SerializedName("embedding") val embedding: Embedding,
    @SerializedName("error") val error: Error?
  )

  private data class BatchEmbeddingResponse(
    @SerializedName("embeddings") val embeddings: List<Embedding>,
    @SerializedName("error") val error: Error?
  )

  /**
   * The Status comes from the error's status string, and any null or unrecognized string becomes
   * UNKNOWN. For example, "QUOTA" maps to UNKNOWN, while the message is passed through unchanged.
   */
  private fun throwStatusRuntimeException(error: Error): Nothing {
    val status =
      when (error.status) {
        "CANCELLED" -> Status.CANCELLED
        "UNKNOWN" -> Status.UNKNOWN
        "INVALID_ARGUMENT" -> Status.INVALID_ARGUMENT
        "DEADLINE_EXCEEDED" -> Status.DEADLINE_EXCEEDED
        "NOT_FOUND" -> Status.NOT_FOUND
        "ALREADY_EXISTS" -> Status.ALREADY_EXISTS
        "PERMISSION_DENIED" -> Status.PERMISSION_DENIED
        "UNAUTHENTICATED" -> Status.UNAUTHENTICATED
        "RESOURCE_EXHAUSTED" -> Status.RESOURCE_EXHAUSTED
        "FAILED_PRECONDITION" -> Status.FAILED_PRECONDITION
        "ABORTED" -> Status.ABORTED
        "OUT_OF_RANGE" -> Status.OUT_OF_RANGE
        "UNIMPLEMENTED" -> Status.UNIMPLEMENTED
        "INTERNAL" -> Status.INTERNAL
        "UNAVAILABLE" -> Status.UNAVAILABLE
        "DATA_LOSS" -> Status.DATA_LOSS
        else -> Status.UNKNOWN
      }
    throw StatusRuntimeException(status, error.message)
  }

  private fun throwParsingJsonException(): Nothing {
    throw StatusRuntimeException(Status.UNKNOWN, "Error while parsing HTTP response.")
  }

  fun extractContent(jsonResponse: String): List<Content> {
    // Gson yields null for an empty body, so this check runs before any field is read.
    val result = Gson().fromJson(jsonResponse, Response::class.java)
    if (result == null) {
      throwParsingJsonException()
    }
    // If the body holds an error object, it wins over any candidates in the same body.
    if (result.error != null) {
      throwStatusRuntimeException(result.error)
    }

    // With singleOrNull, both zero candidates and more than one candidate give null, so only a
    // single candidate leads to content.
    val content = result.candidates?.singleOrNull()?.content
    if (content == null) {
      Logger
        .getInstance(GeminiApiTypeDecoder::class.java)
        .warn("No content in response:\n$jsonResponse")
      throw StatusRuntimeException(Status.INTERNAL, "No content in response")
    }

    val partsNotEmpty = content.parts
    // A missing or empty parts list is not treated as a failure: it is logged and an empty list is
    // returned.
    if (partsNotEmpty.isNullOrEmpty()) {
      Logger
        .getInstance(GeminiApiTypeDecoder::class.java)
        .warn("No parts in response content:\n$jsonResponse")
      return emptyList()
    }
    return partsNotEmpty.map {
      // Branch order decides the type. A part with text and the thought field set becomes Thought,
      // not TextContent. A signature is kept only alongside the thought field. A part matching
      // none of these and lacking a function call fails the whole decode.
      when {
        it.text != null && it.thought != null -> Content.Thought(it.text)
        it.text != null -> Content.TextContent(it.text)
        it.thoughtSignature != null && it.thought != null -> Content.ThoughtSignature(it.thoughtSignature)
        else -> {
          if (it.functionCall != null)
            Content.FunctionCall(it.functionCall.name, it.functionCall.args)
          else
            throwParsingJsonException()
        }
      }
    }
  }

  fun extractEmbeddingOrThrowError(jsonResponse: String): ContentEmbedding {
    val result = Gson().fromJson(jsonResponse, EmbeddingResponse::class.java)
    if (result == null) {
      throwParsingJsonException()
    }

    if (result.error != null) {
      throwStatusRuntimeException(result.error)
    }

    return ContentEmbedding(result.embedding.values)
  }

  fun extractBatchEmbeddingsOrThrowError(jsonResponse: String): List<ContentEmbedding> {
    val result = Gson().fromJson(jsonResponse, BatchEmbeddingResponse::class.java)
    if (result == null) {
      throwParsingJsonException()
    }

    if (result.error != null) {
      throwStatusRuntimeException(result.error)
    }

    // Each entry becomes one ContentEmbedding, in the order the response lists them.
    return result.embeddings.map { embedding ->
      ContentEmbedding(embedding.values)
    }
  }
}
