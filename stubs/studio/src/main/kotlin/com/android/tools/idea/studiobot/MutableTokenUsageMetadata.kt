// Stand-in for the IDE's LLM API MutableTokenUsageMetadata: token counts gathered while an answer streams in.
package com.android.tools.idea.studiobot

class MutableTokenUsageMetadata(var inputTokenCount: Long = 0, var outputTokenCount: Long = 0) :
  TokenUsageMetadata() {
  override val promptTokenCount: Int get() = inputTokenCount.toInt()
  override val candidatesTokenCount: Int get() = outputTokenCount.toInt()

  fun update(inputTokens: Long, outputTokens: Long) {
    inputTokenCount = inputTokens
    outputTokenCount = outputTokens
  }

  /** The counts as answer metadata. */
  fun toMetadataMap(): Map<String, Any> =
    mapOf("INPUT_TOKEN_COUNT" to inputTokenCount, "OUTPUT_TOKEN_COUNT" to outputTokenCount, "TOKEN_USAGE_METADATA" to this)
}
