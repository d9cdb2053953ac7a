package com.android.tools.idea.studiobot.compression

import com.android.tools.idea.studiobot.prompts.Prompt

/**
 * What [ContextCompression.compressIfNecessary] did: the [prompt] to send (the compressed one when it is smaller), the
 * [originalPrompt], the [compressedPrompt] tried (null when none was), the token counts before and after, and the
 * [summary] that replaced the older history.
 */
data class CompressionResult(
  val prompt: Prompt,
  val originalPrompt: Prompt,
  val compressedPrompt: Prompt?,
  val originalTokenCount: Long,
  val compressedTokenCount: Long,
  val summary: String?,
)
