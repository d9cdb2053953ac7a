package com.android.tools.idea.studiobot.compression

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.UseCase
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

/**
 * Manages the compression of the prompt. Provides a method to check if context compression should be triggered
 * and returns a compressed prompt along with a summary.
 */
open class ContextCompression {

  /**
   * Example for the rule below: with a limit of 131072, 80% is 104857, so a setting of 100000
   * becomes the absolute threshold. A percentage of 75 gives 98304, and crossing either threshold
   * triggers compression.
   */
  private fun shouldCompress(
    settings: ContextCompressionSettings,
    forceCompression: Boolean,
    currentTokenCount: Long,
    tokenLimit: Long,
  ): Boolean {
    // First check explicit force compression flag as it should override the `automatic` setting.
    if (forceCompression) return true
    // Then check value for `automatic` setting.
    if (!settings.automatic) return false
    // If `automatic` is on, compress if either threshold is crossed.
    // Automated token threshold count check.
    val absoluteThreshold = minOf(settings.compressionTokenThresholdCount, (0.80 * tokenLimit).toLong())
    // A threshold of 0, from the setting or a zero limit, turns this check off rather than
    // compressing every prompt.
    if (absoluteThreshold > 0 && currentTokenCount > absoluteThreshold) {
      return true
    }
    // Percentage threshold check.
    val thresholdByPercentage = (tokenLimit * settings.compressionTokenThresholdPercentage / 100).toLong()
    // This check runs whenever automatic is on, so a percentage of 0 compresses any prompt with a
    // positive count.
    return currentTokenCount > thresholdByPercentage
  }

  /**
   * Returns a [CompressionResult] holding the original or compressed prompt along with a summary message (if compressed).
   */
  suspend fun compressIfNecessary(
    project: Project,
    settings: ContextCompressionSettings,
    model: Model,
    prompt: Prompt,
    summaryRecorder: ContextCompressionRecorder,
    forceCompression: Boolean,
  ): CompressionResult {
    // Prefer the token count recorded on the prompt, fall back to heuristic estimate.
    val currentTokenCount = prompt.tokens.takeIf { it != 0L } ?: estimateTokenCount(prompt, model)
    val tokenLimit = getTokenLimit(model)

    if (!shouldCompress(settings, forceCompression, currentTokenCount, tokenLimit)) {
      // The compressed prompt and summary are null and the new count is 0 when no compression
      // happened.
      return CompressionResult(prompt, prompt, null, currentTokenCount, 0L, null)
    }

    val compressedResult =
      try {
        compressPrompt(settings, project, prompt, model, summaryRecorder)
      } catch (e: CancellationException) {
        // Cancellation is rethrown so that coroutine cancellation propagates and isn't logged as a
        // failed compression.
        throw e
      } catch (e: Throwable) {
        // Catch generic Throwable (including Error); any failure leaves the prompt uncompressed.
        Logger.getInstance(ContextCompression::class.java).warn("Couldn't compress the context: ${e.localizedMessage}", e)
        null
      }

    if (compressedResult == null) {
      return CompressionResult(prompt, prompt, null, currentTokenCount, 0L, null)
    }

    val (compressedPrompt, responseSummary) = compressedResult

    // The compressed prompt is always estimated, but the original count may be the one recorded on
    // the prompt.
    val newTokenCount = estimateTokenCount(compressedPrompt, model)
    val finalResult =
      if (newTokenCount < currentTokenCount) {
        // Arguments are the prompt to use, the original, the compressed attempt, the old count,
        // the new count and the summary. The attempt and summary are reported even when the
        // original is kept.
        CompressionResult(compressedPrompt, prompt, compressedPrompt, currentTokenCount, newTokenCount, responseSummary)
      } else {
        // Compression failed to reduce the token count; keep the original prompt.
        CompressionResult(prompt, prompt, compressedPrompt, currentTokenCount, newTokenCount, responseSummary)
      }

    Logger.getInstance(ContextCompression::class.java).info(finalResult.toString())

    return finalResult
  }

  /**
   * Used for the fallback count of the original prompt and for the count of the compressed prompt.
   */
  protected open fun estimateTokenCount(prompt: Prompt, model: Model): Long {
    return TokenEstimator.estimatePromptTokens(prompt, model.config())
  }

  /**
   * Estimates the token count of an individual message. Delegates to TokenEstimator.
   */
  protected open fun estimateMessageTokenCount(message: Prompt.Message, model: Model): Long {
    return TokenEstimator.estimateMessageTokens(message, model.config())
  }

  /** Compresses the prompt by replacing older messages with a summary. */
  private suspend fun compressPrompt(
    settings: ContextCompressionSettings,
    project: Project,
    prompt: Prompt,
    model: Model,
    summaryRecorder: ContextCompressionRecorder,
  ): Pair<Prompt, String>? {
    val allMessages = prompt.messages
    if (allMessages.isEmpty()) return null

    // Separate system and memory messages from history that might be compressed.
    val (alsoKeptMessages, messagesToProcess) = allMessages.partition { it is Prompt.SystemMessage || it is Prompt.MemoryMessage }
    if (messagesToProcess.isEmpty()) return null

    // Find the point to split the history for compression.
    val splitPoint = findCompressSplitPoint(messagesToProcess, 1 - settings.compressionPreserveThreshold / 100.0, model)
    if (splitPoint <= 0) return null // Returns if there's nothing to compress.

    val historyToCompress = messagesToProcess.subList(0, splitPoint)
    val historyToKeep = messagesToProcess.subList(splitPoint, messagesToProcess.size)

    if (historyToCompress.isEmpty()) return null

    val customInstructions = settings.customInstructions
    val compressionPromptString =
      if (customInstructions != null) {
        getCustomCompressionPrompt(customInstructions)
      } else {
        getCompressionPrompt()
      }

    val summarizationPrompt =
      PromptBuilderImpl(project).apply {
        // Only the compression instructions and the old history are sent. System and memory
        // messages are left out of the summarization request.
        systemMessage { text(compressionPromptString, emptyList()) }

        // The history we are summarizing is placed directly into the prompt
        for (message in historyToCompress) {
          addMessageToBuilder(this, message)
        }

        // This nudge names the scratchpad and state_snapshot tags of the default prompt, so it is
        // left out when custom instructions are used.
        if (customInstructions == null) {
          userMessage { text("First, reason in your scratchpad. Then, generate the <state_snapshot>.", emptyList()) }
        }
      }.build()
    // If check fails it throws IllegalStateException. compressIfNecessary catches it as a
    // Throwable, so the prompt stays uncompressed.
    checkContextSharing(project, summarizationPrompt)

    var responseSummary = ""
    try {
      model
        .generateContent(
          summarizationPrompt,
          GenerationConfig(
            thinkingConfig = ThinkingConfig(includeThoughts = true),
            useCase = UseCase.AGENT_MODE,
          ),
        )
        .collect { content ->
          if (content is Content.TextContent) {
            // Only text content goes into the summary. Other content types in the stream are
            // ignored.
            responseSummary += content.text
          }
        }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.getInstance(ContextCompression::class.java).warn("Failed to compress chat history", e)
      return null
    }

    // A blank summary would replace the history with nothing, so the prompt is left unchanged.
    if (responseSummary.isBlank()) return null

    // Determine the first message kept in the history
    val firstMessageAfterSummary = if (splitPoint == messagesToProcess.size) null else messagesToProcess[splitPoint]
    // The summary is recorded before the final context-sharing check, so a failure in that check
    // still leaves this record in place.
    summaryRecorder.recordSummary(responseSummary, historyToCompress, firstMessageAfterSummary)

    // Use the PromptBuilder to construct the new prompt.
    val builder = PromptBuilderImpl(project)

    // Add the preserved messages first.
    for (message in alsoKeptMessages) {
      // Partition keeps the original order, but system and memory messages now come before all
      // history, whatever their earlier position.
      addMessageToBuilder(builder, message)
    }

    // Add the summary of the compressed history.
    builder.userMessage { text(responseSummary, emptyList()) }
    // The model acknowledgment keeps turns alternating, since the kept history starts with a user
    // message.
    builder.modelMessage { text("Got it. Thanks for the additional context!", emptyList()) }

    // Add the rest of the messages that were kept.
    for (message in historyToKeep) {
      addMessageToBuilder(builder, message)
    }

    // Metadata, the function-calling mode and the function list are copied so the rebuilt prompt
    // can still call tools.
    prompt.promptMetadata?.let { promptMetadata -> builder.metadata { metadata(promptMetadata) } }

    builder.functions {
      mode = prompt.functionCallingMode
      functions(prompt.functions)
    }

    val finalPrompt = builder.build()
    // Kept messages may reference files, so the finished prompt is checked as well.
    checkContextSharing(project, finalPrompt)

    return finalPrompt to responseSummary
  }

  /** Fails if the prompt uses files as context while context sharing is not allowed for the project. */
  private fun checkContextSharing(project: Project, prompt: Prompt) {
    // Files the user attached alone don't count. Only files used by chunks, or context files the
    // user didn't attach, need sharing to be allowed.
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
    check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
  }

  /** Finds the split point to divide messages into those to compress and those to keep. */
  private fun findCompressSplitPoint(messages: List<Prompt.Message>, fraction: Double, model: Model): Int {
    // A fraction of 1.0 or more means a preserve setting of 0 or less, so the whole history is
    // compressed. A fraction of 0 or less means nothing is, and the caller returns null.
    if (fraction >= 1.0) return messages.size
    if (fraction <= 0.0) return 0

    // These values are token estimates per message, not character counts, so the target below is a
    // share of estimated tokens.
    val charCounts = messages.map { estimateMessageTokenCount(it, model) }
    val totalCharCount = charCounts.sum()
    val targetCharCount = totalCharCount * fraction

    var lastSplitPoint = 0
    var cumulativeCharCount = 0L
    // The split only lands on a user message, so the kept history always starts with a user turn.
    // The sum is taken before adding message i, so it counts only the messages before it. Example:
    // tokens U100, M300, U50, M200, U100 with fraction 0.7 give a target of 525. Index 2 has 400
    // before it, index 4 has 650, so 4 is returned and only the last user message is kept.
    for (i in messages.indices) {
      val message = messages[i]
      if (message is Prompt.UserMessage) {
        if (cumulativeCharCount >= targetCharCount) {
          return i
        }
        lastSplitPoint = i
      }
      cumulativeCharCount += charCounts[i]
    }

    // No user message reached the target. If the history ends with a model turn, everything is
    // compressed. Otherwise the history from the last user message onward is kept, which gives 0,
    // and so no compression, when the only user message is at index 0.
    if (messages.lastOrNull() is Prompt.ModelMessage) {
      return messages.size
    }
    return lastSplitPoint
  }

  /**
   * Adds a message to the PromptBuilder. This is a terminal operation for each message type — it dispatches to the appropriate builder
   * method and does not expect further chained calls.
   */
  private fun addMessageToBuilder(builder: PromptBuilder, message: Prompt.Message) {
    // Every message type needs a branch here, or it won't reach the rebuilt prompt.
    when (message) {
      is Prompt.SystemMessage -> builder.systemMessage { addChunks(this, message.chunks) }
      is Prompt.UserMessage -> builder.userMessage { addChunks(this, message.chunks) }
      is Prompt.ModelMessage -> builder.modelMessage { addChunks(this, message.chunks) }
      is Prompt.MemoryMessage -> builder.memoryMessage { addChunks(this, message.chunks) }
      is Prompt.FunctionCallMessage -> builder.functionCall(message.name, message.args, message.thoughtSignature, message.source)
      is Prompt.FunctionResponseMessage -> builder.functionResponse(message.name, message.response, message.source)
      is Prompt.ContextMessage ->
        builder.context {
          addChunks(this, message.chunks)
          files(message.files)
          remoteContexts(message.remoteContexts)
        }

      is Prompt.RuleMessage -> builder.ruleMessage { addChunks(this, message.chunks) }
    }
  }

  /** Adds message chunks to a MessageBuilder. */
  private fun addChunks(builder: PromptBuilder.MessageBuilder, chunks: List<Prompt.Chunk>) {
    for (chunk in chunks) {
      when (chunk) {
        is Prompt.TextChunk -> builder.text(chunk.text, chunk.filesUsed, chunk.thoughtSignature, chunk.source)
        is Prompt.CodeChunk -> builder.code(chunk.text, chunk.language, chunk.filesUsed, chunk.thoughtSignature, chunk.source)
        is Prompt.BlobChunk -> builder.blob(chunk.data, chunk.mimeType, chunk.filesUsed, chunk.extraData ?: emptyMap(), chunk.source)
      }
    }
  }

  /**
   * Instructions are appended right after the colon with no separator. For example, "Focus on
   * tests" yields "summary:Focus on tests".
   */
  private fun getCustomCompressionPrompt(instructions: String): String {
    return """
      You are the component that summarizes internal chat history. The user has asked for the long history
      to be summarized, with a particular goal in mind.

      You should distill the entire history into a concise summary of the conversation, with a particular
      focus, as described below. Review the goal, agent's actions, tool outputs, file modifications,
      and any unresolved questions. Identify every piece of information that is essential for future actions.
      The summary will typically be used in a new, empty conversation to solve a sub problem, so
      include the details needed for that.

      Here are the specific instructions provided for the summary:""".trimIndent() + instructions.trim()
  }

  private fun getCompressionPrompt(): String {
    return """
      You are the component that summarizes internal chat history into a given structure.

      When the conversation history grows too large, you will be invoked to distill the entire history into a concise, structured XML snapshot. This snapshot is CRITICAL, as it will become the agent's *only* memory of the past. The agent will resume its work based solely on this snapshot. All crucial details, plans, errors, and user directives MUST be preserved.

      First, you will think through the entire history in a private <scratchpad>. Review the user's overall goal, the agent's actions, tool outputs, file modifications, and any unresolved questions. Identify every piece of information that is essential for future actions.

      After your reasoning is complete, generate the final <state_snapshot> XML object. Be incredibly dense with information. Omit any irrelevant conversational filler.

      The structure MUST be as follows:

      <state_snapshot>
          <overall_goal>
              <!-- A single, concise sentence describing the user's high-level objective. -->
              <!-- Example: "Refactor the authentication service to use a new JWT library." -->
          </overall_goal>

          <key_knowledge>
              <!-- Crucial facts, conventions, and constraints the agent must remember based on the conversation history and interaction with the user. Use bullet points. -->
              <!-- Example:
               - Build Command: \`npm run build\`
               - Testing: Tests are run with \`npm test\`. Test files must end in \`.test.ts\`.
               - API Endpoint: The primary API endpoint is \`https://api.example.com/v2\`.

              -->
          </key_knowledge>

          <file_system_state>
              <!-- List files that have been created, read, modified, or deleted. Note their status and critical learnings. -->
              <!-- Example:
               - CWD: \`/home/user/project/src\`
               - READ: \`package.json\` - Confirmed 'axios' is a dependency.
               - MODIFIED: \`services/auth.ts\` - Replaced 'jsonwebtoken' with 'jose'.
               - CREATED: \`tests/new-feature.test.ts\` - Initial test structure for the new feature.
              -->
          </file_system_state>

          <recent_actions>
              <!-- A summary of the last few significant agent actions and their outcomes. Focus on facts. -->
              <!-- Example:
               - Ran \`grep 'old_function'\` which returned 3 results in 2 files.
               - Ran \`npm run test\`, which failed due to a snapshot mismatch in \`UserProfile.test.ts\`.
               - Ran \`ls -F static/\` and discovered image assets are stored as \`.webp\`.
              -->
          </recent_actions>

          <current_plan>
              <!-- The agent's step-by-step plan. Mark completed steps. -->
              <!-- Example:
               1. [DONE] Identify all files using the deprecated 'UserAPI'.
               2. [IN PROGRESS] Refactor \`src/components/UserProfile.tsx\` to use the new 'ProfileAPI'.
               3. [TODO] Refactor the remaining files.
               4. [TODO] Update tests to reflect the API change.
              -->
          </current_plan>
      </state_snapshot>"""
      .trimIndent()
  }

  companion object {
    fun getTokenLimit(model: Model): Long {
      val limit = model.config().inputTokenLimit
      // AidaModel reports a default input token limit of 16k; treat it as 128k instead.
      if (limit == 16384 && model.javaClass.simpleName == "AidaModel") {
        return 131072L
      }
      return limit.toLong()
    }
  }
}
