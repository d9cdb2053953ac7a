package com.android.tools.idea.studiobot.compression

import com.android.tools.idea.studiobot.prompts.Prompt

/** Result of a compression attempt. */
class CompressionResult(
  /** The prompt to send (possibly compressed). */
  val prompt: Prompt,

  /** The original uncompressed prompt. */
  val original: Prompt,

  /** The compressed portion of the prompt, or null if no compression was triggered. */
  val compressedPrompt: Prompt?,

  /** Tokens in the original prompt. */
  val originalTokens: Long,

  /** Tokens in the compressed prompt. */
  val compressedTokens: Long,

  /** The generated summary, or null if not available. */
  val summary: String?,

  /** The token limit used for this compression check (0 when unknown). */
  val tokenLimit: Long = 0,

  /** Error message if compression failed, or null otherwise. */
  val error: String? = null,
) {
  override fun toString(): String {
    /**
     * @param tokens Token count (e.g., for the original context)
     * @return String representation like "123456 (15%)" or just "123456" if limit is unknown
     */
    fun format(tokens: Long): String {
      // Integer division truncates, so 150000 tokens against a 1000000 limit shows "150000 (15%)".
      // A zero or negative limit omits the percentage.
      val percentage = if (tokenLimit > 0) " (${(tokens * 100 / tokenLimit)}%)" else ""
      return "$tokens$percentage"
    }

    // An error outranks every other outcome, even when a compressed prompt is present.
    if (error != null) {
      return "Context compression failed: $error"
    }
    if (compressedPrompt == null) {
      return "Context compression: Didn't or couldn't compress the context"
    }
    // Equal counts fall into the aborted branch, because only a strict reduction counts as
    // compressed.
    return if (compressedTokens < originalTokens) {
      "Agent history compressed, " +
        "current context used: ${format(compressedTokens)}, " +
        "previously: ${format(originalTokens)}"
    } else {
      "Compression aborted: current context used ${format(compressedTokens)} >= original ${format(originalTokens)}"
    }
  }
}
