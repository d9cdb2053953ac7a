// Stand-in for the IDE's LLM API TokenUsageMetadata: the tokens a request and its answer took.
package com.android.tools.idea.studiobot

open class TokenUsageMetadata(
  open val promptTokenCount: Int = 0,
  open val candidatesTokenCount: Int = 0,
  open val thoughtsTokenCount: Int = 0,
) {
  open val totalTokenCount: Int get() = promptTokenCount + candidatesTokenCount + thoughtsTokenCount
}
