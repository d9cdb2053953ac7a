/*
 * Gson maps these classes to and from the API's JSON using the SerializedName keys. Every Part
 * field is optional, and GeminiApiTypeEncoder fills only one payload per part, plus an optional
 * thought signature.
 */
package com.android.studio.ml.experimental

import com.google.gson.annotations.SerializedName

/** A Gemini API content: its [role] ("user", "model", "function") and its [parts], as requests and answers hold them. */
data class Message(@SerializedName("role") val role: String?, @SerializedName("parts") val parts: List<Part>?) {
  data class Part(
    @SerializedName("text") val text: String? = null,
    @SerializedName("thought") val thought: Boolean? = null,
    @SerializedName("thoughtSignature") val thoughtSignature: String? = null,
    @SerializedName("functionCall") val functionCall: FunctionCall? = null,
    @SerializedName("functionResponse") val functionResponse: FunctionResponse? = null,
    @SerializedName("inlineData") val inlineData: InlineData? = null,
  )

  /**
   * args is a free-form map that Gson writes as a nested JSON object.
   */
  data class FunctionCall(@SerializedName("name") val name: String, @SerializedName("args") val args: Map<String, Any>)

  /**
   * The encoder wraps a function's result as a map under the key content.
   */
  data class FunctionResponse(@SerializedName("name") val name: String, @SerializedName("response") val response: Map<String, Any>)

  data class InlineData(@SerializedName("mimeType") val mimeType: String, @SerializedName("data") val data: String)
}
