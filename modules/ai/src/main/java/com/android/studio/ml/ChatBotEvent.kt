package com.android.studio.ml

import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.tools.idea.studiobot.MimeType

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

  /** The user rated an answer ([feedbackState]), possibly naming what was wrong with it. */
  data class UserFeedback(
    val metadata: SmlMetadata,
    val feedbackState: MessageFeedbackModel.Rating,
    val issues: List<IssueType> = emptyList(),
  ) : ChatBotEvent

  /** What a negative rating says was wrong with an answer. */
  enum class IssueType { TOXIC, IRRELEVANT, TOO_VERBOSE, WRONG_ANSWER }

  /** The user acted on an answer ([action]), e.g. copied its code written in [language]. */
  data class ActionInvoked(
    val metadata: SmlMetadata,
    val action: FollowUpAction,
    val language: MimeType? = null,
    val detail: String? = null,
  ) : ChatBotEvent

  /** What the user can do with an answer. */
  enum class FollowUpAction {
    ADD_DEPENDENCY,
    BROWSE_TOPIC,
    COPY_BUTTON,
    COPY_MANUAL,
    EXPLORE_IN_PLAYGROUND,
    INSERT_NAME_SUGGESTIONS,
    INSERT_RESOURCES,
    MERGE_MANIFEST,
    MERGE_SUGGESTION,
    MOVE_TO_CARET,
    MOVE_TO_NEW_FILE,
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
