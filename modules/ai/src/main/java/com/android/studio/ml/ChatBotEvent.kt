package com.android.studio.ml

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.tools.idea.studiobot.MimeType
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** A chat event reported to [MetricsReporter.logChatBotEvent]. */
sealed interface ChatBotEvent {
  /** Where in the IDE a query to the chat came from. */
  enum class EntryPoint {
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

  /**
   * A notice that this version of the service is deprecated or unsupported ([status]) was shown, or acted on: one of
   * the flags is set per event.
   */
  data class DeprecationShown(
    val status: com.android.studio.ml.deprecation.DeprecationPolicy.DeprecationStatus,
    val deliveryType: DeliveryType,
    val userNotified: Boolean? = null,
    val moreInfoClicked: Boolean? = null,
    val updateClicked: Boolean? = null,
    val deliveryDismissed: Boolean? = null,
  ) : ChatBotEvent {
    /** Where the notice was shown. */
    enum class DeliveryType { BANNER }
  }

  /** The user acted in the query box ([type]); [metadata] tells what was attached to a submitted query. */
  data class QueryBoxEvent(val type: QueryBoxEventType, val metadata: QueryBoxEventMetadata? = null) : ChatBotEvent

  /** What the user did in the query box. */
  enum class QueryBoxEventType { IMAGE_ATTACHMENT_CLICKED, QUERY_WITH_CONTEXT_SUBMITTED }

  /** The context sent with a query: of which [category], how many attachments, and each one's size and kind. */
  data class QueryBoxEventMetadata(
    val category: String,
    val numberOfAttachments: Int,
    val attachmentInfo: List<QueryAttachmentInfo>,
  )

  /** One attachment of a query: its size in bytes and its kind (e.g. "CURRENT_FILE"; null when unknown). */
  data class QueryAttachmentInfo(val sizeBytes: Long, val type: String?)

  /** What a negative rating says was wrong with an answer. */
  enum class IssueType { TOXIC, IRRELEVANT, TOO_VERBOSE, WRONG_ANSWER }

  /** The user acted on an answer ([action]), e.g. copied its code written in [language]. */
  data class ActionInvoked(
    val metadata: SmlMetadata,
    val action: FollowUpAction,
    val language: MimeType? = null,
    val detail: String? = null,
  ) : ChatBotEvent

  /** A folder was attached as context, of which at most [maxFiles] files are sent. */
  data class FolderContextEvent(val maxFiles: Int) : ChatBotEvent

  /** A code block of an answer was parsed as [language]: whether it parsed, had errors, or timed out. */
  data class ParseResult(
    val metadata: SmlMetadata,
    val language: MimeType?,
    val success: Boolean,
    val hasErrors: Boolean,
    val didTimeout: Boolean,
  ) : ChatBotEvent

  /** How an action the user took on an answer ([action]) ended: [success] or not. */
  data class ActionResult(
    val metadata: SmlMetadata,
    val action: FollowUpAction,
    val language: MimeType? = null,
    val success: Boolean,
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
    REVIEW_CHANGES,
    ACCEPT_CHANGES;

    companion object {
      /** What the user does with [action]. */
      fun fromChunkAction(action: ChunkAction): FollowUpAction =
        when (action) {
          is ChunkAction.BrowseTopicAction -> BROWSE_TOPIC
          is ChunkAction.InsertAtCursor -> MOVE_TO_CARET
          is ChunkAction.InsertDependencies -> ADD_DEPENDENCY
          is ChunkAction.InsertIntoNewFile -> MOVE_TO_NEW_FILE
          is ChunkAction.InsertManifest -> MERGE_MANIFEST
          is ChunkAction.InsertNameSuggestions -> INSERT_NAME_SUGGESTIONS
          is ChunkAction.InsertResources -> INSERT_RESOURCES
          is ChunkAction.MergeSuggestion -> MERGE_SUGGESTION
          is ChunkAction.ScratchFile -> EXPLORE_IN_PLAYGROUND
          is ChunkAction.ApplyChanges -> REVIEW_CHANGES
          is ChunkAction.AcceptChanges -> ACCEPT_CHANGES
        }
    }
  }

  /** The chat was asked a query from [entryPoint]. */
  data class BotInvoked(val entryPoint: EntryPoint) : ChatBotEvent

  /** The answer to one tool call that an agent made. */
  /** A part of an answer arrived ([isFirstResponse]: the first one), [responseTimeMs] after the query. */
  data class BotResponseChunk(
    val responseChunk: SmlConversation.ResponseChunk,
    val isFirstResponse: Boolean,
    val chatMetadata: SmlMetadata,
    val responseTimeMs: Long,
  ) : ChatBotEvent {
    /** The names the metrics reporters read. */
    val chunk get() = responseChunk
    val isFirstChunk get() = isFirstResponse
    val metadata get() = chatMetadata
    val latency get() = responseTimeMs.milliseconds
  }

  /** An answer was complete, [responseTimeMs] after the query (its first part after [timeToFirstToken]). */
  data class BotResponse(
    val chatMetadata: SmlMetadata,
    val responseTimeMs: Long,
    val timeToFirstToken: Duration,
    val chatMode: ChatMode,
    val retrievalLatency: Duration = Duration.ZERO,
  ) : ChatBotEvent {
    /** The names the metrics reporters read. */
    val metadata get() = chatMetadata
    val latency get() = responseTimeMs.milliseconds

    enum class ChatMode { CHAT, AGENT_MODE }
  }

  /** The user answered a suggestion to add a dependency ([accepted] or not). */
  data class DependencySuggestion(val metadata: SmlMetadata, val accepted: Boolean) : ChatBotEvent

  /** The user ran the chat command [command]. */
  data class SlashAction(val command: com.android.studio.ml.bot.commands.Command) : ChatBotEvent

  /** The user acted in the query box's context drawer. */
  class ContextDrawerEvent : ChatBotEvent

  /** An answer's code in [language] was checked for hallucinated APIs: what was found, in which domains, or a time-out. */
  data class HallucinationDetectorResult(
    val metadata: SmlMetadata,
    val hasHallucination: Boolean,
    val language: MimeType?,
    val codeDomains: List<CodeDomain>,
    val hallucinationTypes: List<HallucinationType>,
    val didTimeout: Boolean,
  ) : ChatBotEvent

  /** The kind of code a hallucination check looks at. */
  enum class CodeDomain { COMPOSE }

  /** What a hallucination check found. */
  enum class HallucinationType { BAD_API, COMPOSE_SEMANTICS }

  /** An answer failed with [throwable]. */
  data class BotResponseError(val chatMetadata: SmlMetadata, val throwable: Throwable) : ChatBotEvent

  /** The model asked to call the tool [toolName]. */
  data class ToolCallEvent(val toolCallId: String, val toolName: String, val metadata: SmlMetadata) : ChatBotEvent

  /** What became of a tool call after it was asked for, e.g. its change was [ToolCallStatus.PROPOSED] to the user. */
  data class ToolCallFollowUpEvent(
    val toolCallId: String,
    val toolName: String,
    val toolCallStatus: ToolCallStatus,
    val metadata: SmlMetadata,
  ) : ChatBotEvent {
    enum class ToolCallStatus { PROPOSED }
  }

  /** A tool call's answer ([status]); [toolCallInformation] tells what the tool did where a tool reports it. */
  data class ToolCallResponse(val toolName: String, val status: ToolCallResponseStatus,
    val toolCallId: String = "",
    val metadata: SmlMetadata = SmlMetadata.NONE,
    val toolCallInformation: ToolCallResult? = null,
  ) : ChatBotEvent {
    sealed interface ToolCallResult {
      /** The dependency upgrade tool upgraded these artifacts ("group:name"). */
      data class UpdateDepsRefactoringToolResult(val artifacts: List<String>) : ToolCallResult
    }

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
