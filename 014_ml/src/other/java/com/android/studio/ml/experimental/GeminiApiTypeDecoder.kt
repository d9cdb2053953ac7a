/*
 * Turns a Gemini generateContent JSON body into a single Content or a StatusRuntimeException. Gson
 * maps the body onto the private response types. An API error is translated into a Status and
 * thrown; otherwise only exactly one candidate with exactly one part is accepted.
 */
package com.android.studio.ml.experimental

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.diagnostic.Logger

// Decodes JSON into Gemini API type objects.
object GeminiApiTypeDecoder {

  /**
   * Response from the API.
   */
  private data class Response(
    @SerializedName("candidates") val candidates: List<Candidate>?,
    @SerializedName("error") val error: Error?
  ) {
    data class Candidate(@SerializedName("content") val content: Message?)
  }

  /**
   * Error message returned by the API.
   */
  private data class Error(
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("status") val status: String?,
  )

  /**
   * Maps the API's status string to the matching Status; a null or unlisted value becomes UNKNOWN,
   * so for example "NOT_FOUND" gives NOT_FOUND.
   */
  private fun throwStatusRuntimeException(error: Error): Nothing {
    val status = when (error.status) {
      "DATA_LOSS" -> Status.DATA_LOSS
      "INVALID_ARGUMENT" -> Status.INVALID_ARGUMENT
      "PERMISSION_DENIED" -> Status.PERMISSION_DENIED
      "CANCELLED" -> Status.CANCELLED
      "RESOURCE_EXHAUSTED" -> Status.RESOURCE_EXHAUSTED
      "UNAUTHENTICATED" -> Status.UNAUTHENTICATED
      "ABORTED" -> Status.ABORTED
      "DEADLINE_EXCEEDED" -> Status.DEADLINE_EXCEEDED
      "OUT_OF_RANGE" -> Status.OUT_OF_RANGE
      "FAILED_PRECONDITION" -> Status.FAILED_PRECONDITION
      "NOT_FOUND" -> Status.NOT_FOUND
      "INTERNAL" -> Status.INTERNAL
      "UNAVAILABLE" -> Status.UNAVAILABLE
      "ALREADY_EXISTS" -> Status.ALREADY_EXISTS
      "UNIMPLEMENTED" -> Status.UNIMPLEMENTED
      else -> Status.UNKNOWN
    }

    throw StatusRuntimeException(status, error.message)
  }

  /**
   * Parse the JSON [jsonResponse] and extract the response message.
   */
  fun extractContentOrThrowError(jsonResponse: String): Content {
    // Gson yields null for an empty body, which is reported as a parse error.
    val response = Gson().fromJson(jsonResponse, Response::class.java)
      ?: throw StatusRuntimeException(Status.UNKNOWN, "Error while parsing HTTP response.")

    // An error field wins even if candidates are also present.
    response.error?.let {
      throwStatusRuntimeException(it)
    }

    // Zero candidates or more than one both give null here and end in INTERNAL.
    val content = response.candidates?.singleOrNull()?.content

    if (content == null) {
      Logger.getInstance(GeminiApiTypeDecoder::class.java).warn("No content in response:\n" + jsonResponse)
      throw StatusRuntimeException(Status.INTERNAL, "No content in response")
    }

    // A content with zero parts or several parts is rejected the same way as unparsable JSON.
    val part = content.parts.singleOrNull() ?: throw StatusRuntimeException(Status.UNKNOWN, "Error while parsing HTTP response.")

    // Text takes precedence over a function call when a part has both; surrounding whitespace is
    // trimmed.
    part.text?.let {
      return Content.TextContent(it.trim())
    }

    part.functionCall?.let {
      return Content.FunctionCall(it.name, it.args)
    }

    throw StatusRuntimeException(Status.UNKNOWN, "Error while parsing HTTP response.")
  }
}
