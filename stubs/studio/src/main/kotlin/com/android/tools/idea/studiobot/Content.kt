// Stand-in for the IDE's LLM API Content (com.android.tools.idea.studiobot): one piece of a model's answer — text,
// a function call, a function's response, a thought, a blob.
package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.prompts.Prompt

sealed class Content {
  open val tokenUsageMetadata: TokenUsageMetadata? get() = null

  /** The text it holds: an answer's or a thought's text, empty for the other kinds. */
  open val text: String get() = ""

  data class TextContent(
    val response: String,
    val citations: List<Citation> = emptyList(),
    val metadata: Map<String, Any> = emptyMap(),
    val actions: List<ActionItem> = emptyList(),
    override val tokenUsageMetadata: TokenUsageMetadata? = null,
  ) : Content() {
    override val text: String get() = response
    /** The text, as callers that append an answer's contents read it. */
    override fun toString() = response
  }

  /** A call of the function [name]; [tool] and [toolHandler] are what the caller handles it with, if any. */
  class FunctionCall(
    val name: String,
    val args: Map<String, Any>,
    val tool: Any? = null,
    val toolHandler: Any? = null,
    val thoughtSignature: String? = null,
    override val tokenUsageMetadata: TokenUsageMetadata? = null,
  ) : Content() {
    override fun toString() = "FunctionCall($name, $args)"

    /** The call's id: its tool's name, as the model endpoints name calls. */
    val id: String get() = name
  }

  class FunctionCallResponse(
    val functionCall: FunctionCall,
    val response: String,
    val blob: Blob? = null,
    val fileChanges: List<FileChange> = emptyList(),
    val status: Status = Status.OK,
  ) : Content() {
    constructor(functionCall: FunctionCall, response: String, status: Status) : this(functionCall, response, null, emptyList(), status)

    val call: FunctionCall get() = functionCall

    val textResponse: String? get() = response

    enum class Status {
      OK,
      UNKNOWN_RESPONSE_STATUS,
      ERROR_OCCURRED,
      MALFORMATTED_TOOL_CALL,
      INVALID_ARGUMENTS,
      INVALID_URL,
      ERR_FILE_NOT_FOUND,
      ERR_FILE_NOT_IN_PROJECT,
      ERR_FILE_INACCESSIBLE,
      ERR_FILE_IS_DIRECTORY,
      ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      ERR_FILE_BLOCKED_BY_GIT_IGNORE,
      ERR_FILE_CRITIC_TIMED_OUT,
      ERR_INVALID_LINE_RANGE,
      ERR_IO_EXCEPTION,
      ERR_IO_EXECPTION,
      ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      ERR_USER_REJECTED_PROPOSAL,
      ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT,
      BUILD_FAILED,
      BUILD_FINISHED_SUCCESSFULLY,
      BUILD_FINISHED_WITH_ERRORS,
      BUILD_INTERRUPTED,
      GRADLE_ERR_ARTIFACT_NOT_FOUND,
      GRADLE_ERR_MISSING_DATA,
      GRADLE_ERR_MODULE_NOT_FOUND,
      GRADLE_ERR_NOT_ANDROID,
      GRADLE_ERR_NO_MODULES,
      GRADLE_ERR_VARIANT_NOT_FOUND,
      GRADLE_ERR_WRONG_ARTIFACT,
    }
  }

  data class Thought(
    override val text: String,
    override val tokenUsageMetadata: TokenUsageMetadata? = null,
    val metadata: Map<String, Any> = emptyMap(),
  ) : Content()

  class ThoughtSignature(val signature: String) : Content()

  class BlobContent(val blob: Blob) : Content()

  companion object {
    /** The older form: a text answer, or (with [functionCall]) a function call, identified by [id]. */
    operator fun invoke(id: String, text: String? = null, functionCall: Prompt.FunctionCallMessage? = null): Content =
      if (functionCall != null) FunctionCall(functionCall.name, functionCall.args, thoughtSignature = functionCall.thoughtSignature)
      else TextContent(text ?: "")
  }
}
