// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SmlChatBotEvent: one chat event (feedback,
// response, action, parse result, invocation, dependency suggestion, slash command, hallucination check), the one of its
// kinds that was set, with builders in the protobuf style.
package com.google.wireless.android.sdk.stats

/**
 * The one kind that was set is held as a single untyped value, so a reader tells the kind by the
 * value's class. A protobuf oneof instead exposes a case enum and one typed getter per kind, and
 * each getter gives its default instance when another kind is set.
 */
data class SmlChatBotEvent(val event: Any?) {
  enum class Action {
    INVALID, ADD_DEPENDENCY, BROWSE_TOPIC, MOVE_TO_CARET, MOVE_TO_NEW_FILE, MERGE_MANIFEST, EXPLORE_IN_PLAYGROUND,
    MERGE_SUGGESTION, INSERT_RESOURCES, INSERT_NAME_SUGGESTIONS, COPY_BUTTON, COPY_MANUAL,
  }

  enum class EntryPoint {
    UNKNOWN, DOCUMENT, COMMENT, SIMPLIFY, EXPLAIN, IDE_ERROR, SYNC, BUILD, CRASHLYTICS, PLAY_VITALS, OTHER_EDITOR, LOGCAT,
  }

  enum class Command {
    CMD_OTHER, CMD_GOTOTEST, CMD_FORMAT, CMD_TERMINAL, CMD_RENAME, CMD_SCREENSHOT, CMD_PROFILE, CMD_UNSPLIT, CMD_ME,
    CMD_RUN, CMD_EDIT, CMD_HELP, CMD_OPEN, CMD_REDO, CMD_SAVE, CMD_STOP, CMD_SYNC, CMD_TEST, CMD_UNDO, CMD_ABOUT,
    CMD_BUILD, CMD_CLEAR, CMD_CLOSE, CMD_DEBUG, CMD_SPLIT, CMD_HISTORY,
  }

  enum class CodeDomain { UNKNOWN_DOMAIN, COMPOSE }

  enum class HallucinationType { UNKNOWN_TYPE, BAD_API, COMPOSE_SEMANTICS }

  /**
   * When no metadata was set, it stays null here. A protobuf getter would return the default
   * SmlResponseMetadata instance instead.
   */
  data class UserFeedback(val metadata: SmlResponseMetadata?, val sentiment: Sentiment) {
    enum class Sentiment { UNKNOWN, POSITIVE, NEGATIVE }

    class Builder {
      private var metadata: SmlResponseMetadata? = null
      private var sentiment = Sentiment.UNKNOWN

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun setSentiment(value: Sentiment) = apply { sentiment = value }
      fun build() = UserFeedback(metadata, sentiment)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  /**
   * An unset retrievalLatencyMs stays null here, while a protobuf getter for an unset scalar field
   * returns 0.
   */
  data class BotResponse(val metadata: SmlResponseMetadata?, val latencyMs: Long, val retrievalLatencyMs: Long?) {
    class Builder {
      private var metadata: SmlResponseMetadata? = null
      private var latencyMs = 0L
      private var retrievalLatencyMs: Long? = null

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun setLatencyMs(value: Long) = apply { latencyMs = value }
      fun setRetrievalLatencyMs(value: Long) = apply { retrievalLatencyMs = value }
      fun build() = BotResponse(metadata, latencyMs, retrievalLatencyMs)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class ActionInvoked(val metadata: SmlResponseMetadata?, val action: Action, val fileType: EditorFileType) {
    class Builder {
      private var metadata: SmlResponseMetadata? = null
      private var action = Action.INVALID
      private var fileType = EditorFileType.UNKNOWN

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun setAction(value: Action) = apply { action = value }
      fun setFileType(value: EditorFileType) = apply { fileType = value }
      fun build() = ActionInvoked(metadata, action, fileType)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class ActionResult(val metadata: SmlResponseMetadata?, val action: Action, val fileType: EditorFileType, val success: Boolean) {
    class Builder {
      private var metadata: SmlResponseMetadata? = null
      private var action = Action.INVALID
      private var fileType = EditorFileType.UNKNOWN
      private var success = false

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun setAction(value: Action) = apply { action = value }
      fun setFileType(value: EditorFileType) = apply { fileType = value }
      fun setSuccess(value: Boolean) = apply { success = value }
      fun build() = ActionResult(metadata, action, fileType, success)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class ParseResult(
    val metadata: SmlResponseMetadata?, val fileType: EditorFileType, val success: Boolean, val hasError: Boolean,
    val didTimeout: Boolean,
  ) {
    class Builder {
      private var metadata: SmlResponseMetadata? = null
      private var fileType = EditorFileType.UNKNOWN
      private var success = false
      private var hasError = false
      private var didTimeout = false

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun setFileType(value: EditorFileType) = apply { fileType = value }
      fun setSuccess(value: Boolean) = apply { success = value }
      fun setHasError(value: Boolean) = apply { hasError = value }
      fun setDidTimeout(value: Boolean) = apply { didTimeout = value }
      fun build() = ParseResult(metadata, fileType, success, hasError, didTimeout)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class BotInvoked(val entryPoint: EntryPoint) {
    class Builder {
      private var entryPoint = EntryPoint.UNKNOWN

      fun setEntryPoint(value: EntryPoint) = apply { entryPoint = value }
      fun build() = BotInvoked(entryPoint)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class DependencySuggestion(val metadata: SmlResponseMetadata?, val accepted: Boolean) {
    class Builder {
      private var metadata: SmlResponseMetadata? = null
      private var accepted = false

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun setAccepted(value: Boolean) = apply { accepted = value }
      fun build() = DependencySuggestion(metadata, accepted)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class SlashAction(val command: Command) {
    class Builder {
      private var command = Command.CMD_OTHER

      fun setCommand(value: Command) = apply { command = value }
      fun build() = SlashAction(command)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class HallucinationDetectorResult(
    val metadata: SmlResponseMetadata?, val hasHallucination: Boolean, val fileType: EditorFileType,
    val codeDomains: List<CodeDomain>, val hallucinationTypes: List<HallucinationType>, val didTimeout: Boolean,
  ) {
    class Builder {
      private var metadata: SmlResponseMetadata? = null
      private var hasHallucination = false
      private var fileType = EditorFileType.UNKNOWN
      private val codeDomains = mutableListOf<CodeDomain>()
      private val hallucinationTypes = mutableListOf<HallucinationType>()
      private var didTimeout = false

      fun setMetadata(value: SmlResponseMetadata.Builder) = apply { metadata = value.build() }
      fun setHasHallucination(value: Boolean) = apply { hasHallucination = value }
      fun setFileType(value: EditorFileType) = apply { fileType = value }
      fun addAllCodeDomains(values: Iterable<CodeDomain>) = apply { codeDomains += values }
      fun addAllHallucinationTypes(values: Iterable<HallucinationType>) = apply { hallucinationTypes += values }
      fun setDidTimeout(value: Boolean) = apply { didTimeout = value }
      fun build() =
        HallucinationDetectorResult(metadata, hasHallucination, fileType, codeDomains.toList(), hallucinationTypes.toList(), didTimeout)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  /** Each setter sets the event's one kind, in place of any set before. */
  class Builder {
    private var event: Any? = null

    fun setUserFeedback(value: UserFeedback.Builder) = apply { event = value.build() }
    fun setResponse(value: BotResponse.Builder) = apply { event = value.build() }
    fun setActionInvoked(value: ActionInvoked.Builder) = apply { event = value.build() }
    fun setActionResult(value: ActionResult.Builder) = apply { event = value.build() }
    fun setParseResult(value: ParseResult.Builder) = apply { event = value.build() }
    fun setBotInvoked(value: BotInvoked.Builder) = apply { event = value.build() }
    fun setDependencySuggestion(value: DependencySuggestion.Builder) = apply { event = value.build() }
    fun setSlashAction(value: SlashAction.Builder) = apply { event = value.build() }
    fun setHallucinationDetectorResult(value: HallucinationDetectorResult.Builder) = apply { event = value.build() }
    fun build() = SmlChatBotEvent(event)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
