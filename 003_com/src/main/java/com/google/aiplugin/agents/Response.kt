package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange

/**
 * Response from a tool execution within the agent.
 *
 * @property [status] a text representation of the status of the tool execution.
 * @property [error] the error message if any in case the tool failed.
 * @property [blob] any artifact/data if produced by the tool.
 * @property [fileChanges] the file changes produced by the tool.
 * @property [executionStatus] the internal execution status of the tool.
 */
data class Response
/**
 * The constructor is private, so a Response is only built through the factories below, which
 * always set an executionStatus.
 */
private constructor(
  val status: String? = null,
  val error: String? = null,
  val blob: Blob? = null,
  val fileChanges: List<FileChange> = emptyList(),
  val executionStatus: ToolExecutionStatus,
) {

  /**
   * Returns the text status of the tool execution. In case an error occurred, return the error
   * message instead.
   */
  /** A response as older tools build it: [toolOutput] for the model, or an [error] (which marks it failed). */
  constructor(toolOutput: String? = null, error: String? = null, blob: Blob? = null) :
    this(status = toolOutput, error = error, blob = blob, executionStatus = if (error == null) ToolExecutionStatus.OK else ToolExecutionStatus.ERROR_OCCURRED)

  /** A response as the build tools give it: the build's [output] or its [errorMessage], with the build's [status]. */
  constructor(output: String? = null, errorMessage: String? = null, status: ToolExecutionStatus) :
    this(status = output, error = errorMessage, executionStatus = status)

  fun text() = status ?: error ?: "no response"

  /** The tool's output, or its error. */
  val message: String? get() = status ?: error

  /** The data the tool produced. */
  val blobs: List<Blob> get() = listOfNotNull(blob)

  companion object {
    fun success(message: String? = null, status: ToolExecutionStatus = ToolExecutionStatus.OK) =
      Response(status = message, executionStatus = status)

    fun success(message: String?, changes: List<FileChange>) = success(message, fileChanges = changes)

    fun success(
      message: String? = null,
      blob: Blob? = null,
      fileChanges: List<FileChange> = emptyList(),
      executionStatus: ToolExecutionStatus = ToolExecutionStatus.OK,
    ) =
      Response(
        status = message,
        blob = blob,
        fileChanges = fileChanges,
        executionStatus = executionStatus,
      )

    /**
     * An error response has no status text, so text() falls back to the error, then to "no
     * response".
     */
    fun error(error: String?, status: ToolExecutionStatus) =
      Response(error = error, executionStatus = status)
  }

  // isError marks statuses that count as a failed tool call. The deprecated status below is still
  // an error.
  enum class ToolExecutionStatus(val isError: Boolean) {
    UNKNOWN_RESPONSE_STATUS(true),
    OK(false),
    ERROR_OCCURRED(true),

    // File status
    ERR_FILE_NOT_FOUND(true),
    ERR_FILE_INACCESSIBLE(true),
    ERR_FILE_NOT_IN_PROJECT(true),
    ERR_FILE_BLOCKED_BY_AI_EXCLUDE(true),
    ERR_FILE_BLOCKED_BY_GIT_IGNORE(true),
    ERR_FILE_CRITIC_TIMED_OUT(true),
    ERR_FILE_IS_DIRECTORY(true),
    ERR_INVALID_LINE_RANGE(true),
    ERR_IO_EXCEPTION(true),
    ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE(true),
    @Deprecated("Don't use this, just report status OK") ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT(true),
    ERR_USER_REJECTED_PROPOSAL(true),

    // Gradle build status
    BUILD_FINISHED_SUCCESSFULLY(false),
    /**
     * A build that ran and reported errors or failure is not a tool error. Only an interrupted
     * build is.
     */
    BUILD_FINISHED_WITH_ERRORS(false),
    BUILD_FAILED(false),
    BUILD_INTERRUPTED(true),

    GRADLE_ERR_NO_MODULES(true),
    GRADLE_ERR_NOT_ANDROID(true),
    GRADLE_ERR_MODULE_NOT_FOUND(true),
    GRADLE_ERR_ARTIFACT_NOT_FOUND(true),
    GRADLE_ERR_VARIANT_NOT_FOUND(true),
    GRADLE_ERR_WRONG_ARTIFACT(true),
    GRADLE_ERR_MISSING_DATA(true),
    MALFORMATTED_TOOL_CALL(true),
    INVALID_ARGUMENTS(true),
    INVALID_URL(true),
  }
}
