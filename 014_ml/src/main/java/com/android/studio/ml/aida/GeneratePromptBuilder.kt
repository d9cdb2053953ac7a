package com.android.studio.ml.aida

import androidx.compose.runtime.internal.StabilityInferred

import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.labs.aida.proto.GenerateCodeRequest

/**
 * Utility class for formatting the prompts into the AIDA/Gemit templates for internal calling
 * conventions. The output of these APIs should not be displayed to the user.
 */
object GeneratePromptBuilder {
  /**
   * Encodes the given prompt in the input format expected by the GenerateCode API.
   *
   * For example, a [Prompt] whose messages consists of:
   * ```
   * UserMessage("Tell me a joke")
   * ModelMessage("Why did the chicken cross the road?")
   * UserMessage("I don't know why did the chicken cross the road?")
   * ```
   *
   * will result in a String of
   * ```
   * <ctrl99>user
   * Tell me a joke
   * <ctrl100>
   * <ctrl99>model
   * Why did the chicken cross the road?
   * <ctrl100>
   * <ctrl99>user
   * I don't know why did the chicken cross the road?
   * <ctrl100>
   * ```
   */
  fun formatCodegenPrompt(prompt: Prompt): String {
    val sb = StringBuilder()
    // Every message but the last is closed with <ctrl100>. The list must not be empty, since
    // last() below throws on an empty list.
    prompt.messages.dropLast(1).forEach { msg -> appendGemitFormattedMessage(sb, msg) }

    // A trailing model message is left open (no <ctrl100>) so that the model continues it.
    when (val msg = prompt.messages.last()) {
      is Prompt.ModelMessage -> sb.append("<ctrl99>model\n${msg.queryString()}")
      else -> appendGemitFormattedMessage(sb, msg)
    }
    return sb.toString()
  }

  /**
   * Converts each message of the prompt into a [GenerateCodeRequest.GenerationChunk].
   */
  fun formatGenerationHistory(
    prompt: Prompt
  ): List<GenerateCodeRequest.GenerationChunk> {
    return prompt.messages.map { message ->
      val generationChunk =
        GenerateCodeRequest.GenerationChunk.newBuilder().apply {
          // System and context messages both map to ENTITY_UNSPECIFIED; unlike
          // formatCodegenPrompt, context messages are kept here rather than dropped.
          entity = when (message) {
            is Prompt.UserMessage -> GenerateCodeRequest.GenerationChunk.Entity.USER
            is Prompt.ModelMessage -> GenerateCodeRequest.GenerationChunk.Entity.MODEL
            else -> GenerateCodeRequest.GenerationChunk.Entity.ENTITY_UNSPECIFIED
          }
          text = message.queryString()
        }
      generationChunk.build()
    }
  }

  /**
   * Each closed message ends with "\n<ctrl100>\n", so the next message's <ctrl99> starts on its
   * own line.
   */
  private fun appendGemitFormattedMessage(sb: StringBuilder, msg: Prompt.Message) {
    val query = msg.queryString()
    when (msg) {
      is Prompt.SystemMessage -> {
        sb.append("<ctrl99>system\n${query}\n<ctrl100>").append('\n')
      }
      is Prompt.UserMessage -> {
        sb.append("<ctrl99>user\n${query}\n<ctrl100>").append('\n')
      }
      is Prompt.ModelMessage -> {
        sb.append("<ctrl99>model\n${query}\n<ctrl100>").append('\n')
      }
      is Prompt.ContextMessage -> {
        // Context messages are not included in the formatted prompt.
      }
      else -> {}
    }
  }

}
