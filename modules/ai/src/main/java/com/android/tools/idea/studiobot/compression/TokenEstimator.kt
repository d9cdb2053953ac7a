package com.android.tools.idea.studiobot.compression

import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt

/**
 * Estimates how many tokens a prompt takes when the model's service has not counted them: about one token per four
 * characters of text (file contents read now), and a fixed count per image or other blob.
 */
object TokenEstimator {
  private const val CHARS_PER_TOKEN = 4
  private const val TOKENS_PER_BLOB = 258L

  fun estimatePromptTokens(prompt: Prompt, config: ModelConfig): Long =
    prompt.messages.sumOf { estimateMessageTokens(it, config) }

  fun estimateMessageTokens(message: Prompt.Message, config: ModelConfig): Long {
    val chunks = message.chunks.sumOf { chunk ->
      when (chunk) {
        is Prompt.TextChunk -> chars(chunk.text)
        is Prompt.CodeChunk -> chars(chunk.text)
        is Prompt.BlobChunk -> TOKENS_PER_BLOB
        else -> 0L
      }
    }
    val extra = when (message) {
      is Prompt.FunctionCallMessage -> chars(message.name + message.args)
      is Prompt.FunctionResponseMessage -> chars(message.response)
      is Prompt.ContextMessage ->
        message.files.sumOf { file -> chars(file.directText ?: runCatching { String(file.virtualFile.contentsToByteArray()) }.getOrDefault("")) }
      else -> 0L
    }
    return chunks + extra
  }

  private fun chars(text: String): Long = (text.length + CHARS_PER_TOKEN - 1L) / CHARS_PER_TOKEN
}
