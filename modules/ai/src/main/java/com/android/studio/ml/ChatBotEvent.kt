package com.android.studio.ml

/** A chat event reported to [MetricsReporter.logChatBotEvent]. */
sealed interface ChatBotEvent {
  /** Where in the IDE a query to the chat came from. */
  enum class EntryPoint {
    UNKNOWN,
    OTHER,
    OTHER_EDITOR,
    BUILD,
    COMMENT,
    CRASHLYTICS,
    DOCUMENT,
    EXPLAIN,
    IDE_ERROR,
    LOGCAT,
    PLAY_VITALS,
    SIMPLIFY,
    SYNC,
  }

  /** The chat was asked a query from [entryPoint]. */
  data class BotInvoked(val entryPoint: EntryPoint) : ChatBotEvent

  /** The answer to one tool call that an agent made. */
  data class ToolCallResponse(val toolName: String, val status: ToolCallResponseStatus) : ChatBotEvent {
    enum class ToolCallResponseStatus {
      UNKNOWN_RESPONSE_STATUS,
      OK,
      ERROR_OCCURRED,
      MALFORMATTED_TOOL_CALL,
      ERR_FILE_NOT_FOUND,
      ERR_FILE_INACCESSIBLE,
      ERR_FILE_NOT_IN_PROJECT,
      ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      ERR_FILE_BLOCKED_BY_GIT_IGNORE,
      ERR_FILE_CRITIC_TIMED_OUT,
      ERR_FILE_IS_DIRECTORY,
      ERR_INVALID_LINE_RANGE,
      ERR_IO_EXECPTION,
      ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      ERR_USER_REJECTED_PROPOSAL,
      ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT,
      BUILD_FINISHED_SUCCESSFULLY,
      BUILD_FINISHED_WITH_ERRORS,
      BUILD_FAILED,
      BUILD_INTERRUPTED,
      GRADLE_ERR_NO_MODULES,
      GRADLE_ERR_NOT_ANDROID,
      GRADLE_ERR_MODULE_NOT_FOUND,
      GRADLE_ERR_ARTIFACT_NOT_FOUND,
      GRADLE_ERR_VARIANT_NOT_FOUND,
      GRADLE_ERR_WRONG_ARTIFACT,
      GRADLE_ERR_MISSING_DATA,
    }
  }
}
