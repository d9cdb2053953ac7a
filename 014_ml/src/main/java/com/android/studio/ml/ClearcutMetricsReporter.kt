/*
 * Turns machine-learning feature events (completion, code transform, chat bot, exclusion,
 * configuration, geolocation, test scenario and prompt library) into AndroidStudioEvent builders
 * and passes them to UsageTracker. Each log method picks the event's subtype with a when, calls
 * the matching toProto extension, and logs the result. Each toProto fills a category message such
 * as SmlCompletionEvent, SmlTransformEvent or SmlChatBotEvent. A small helper then wraps that
 * message and sets the matching EventKind. Shared helpers map MimeType to EditorFileType and
 * SmlMetadata to SmlResponseMetadata. No state is kept between calls, and every call builds a new
 * builder.
 */
package com.android.studio.ml

import com.android.studio.ml.ChatBotEvent.ActionInvoked
import com.android.studio.ml.ChatBotEvent.ActionResult
import com.android.studio.ml.ChatBotEvent.BotResponse
import com.android.studio.ml.ChatBotEvent.ParseResult
import com.android.studio.ml.CompletionEvent.CompletionAggregateEvent
import com.android.studio.ml.CompletionEvent.CompletionRequestError
import com.android.tools.analytics.UsageTracker
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.android.studio.ml.ChatBotEvent.BotInvoked
import com.android.studio.ml.ChatBotEvent.CodeDomain
import com.android.studio.ml.ChatBotEvent.DependencySuggestion
import com.android.studio.ml.ChatBotEvent.EntryPoint
import com.android.studio.ml.ChatBotEvent.FollowUpAction
import com.android.studio.ml.ChatBotEvent.HallucinationDetectorResult
import com.android.studio.ml.ChatBotEvent.HallucinationType
import com.android.studio.ml.ChatBotEvent.UserFeedback
import com.android.studio.ml.PromptLibraryEvent.PromptLibraryInvoke
import com.android.studio.ml.PromptLibraryEvent.PromptLibraryUpdate
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.commands.Command
import com.android.tools.analytics.HistogramUtil
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.normalize
import com.google.wireless.android.sdk.stats.EditorFileType
import com.google.wireless.android.sdk.stats.PromptLibraryEvent
import com.google.wireless.android.sdk.stats.SmlAiExcludeEvent
import com.google.wireless.android.sdk.stats.SmlChatBotEvent
import com.google.wireless.android.sdk.stats.SmlCompletionEvent
import com.google.wireless.android.sdk.stats.SmlConfigurationEvent
import com.google.wireless.android.sdk.stats.SmlResponseMetadata
import com.google.wireless.android.sdk.stats.SmlTransformEvent
import com.google.wireless.android.sdk.stats.TestScenarioEvent
import kotlin.time.Duration
import org.jetbrains.annotations.VisibleForTesting

/** Reports usages through Clearcut events using the [UsageTracker] API. */
class ClearcutMetricsReporter : MetricsReporter {

  /**
   * The when is an expression without else, so it must cover every CompletionEvent subtype. A new
   * subtype stops compilation here until a branch is added, rather than being dropped.
   */
  override fun logCompletionEvent(event: CompletionEvent) {
    val proto: AndroidStudioEvent.Builder = when(event) {
      is CompletionAggregateEvent -> event.toProto()
      is CompletionRequestError -> event.toProto()
    }
    UsageTracker.log(proto)
  }

  /**
   * There are six transform subtypes, each with its own toProto. As in logCompletionEvent, the
   * when has no else, so it must stay exhaustive.
   */
  override fun logTransformEvent(event: TransformEvent) {
    val proto: AndroidStudioEvent.Builder = when (event) {
      is TransformEvent.Request -> event.toProto()
      is TransformEvent.ErrorResponse -> event.toProto()
      is TransformEvent.SuccessResponse -> event.toProto()
      is TransformEvent.TransformShown -> event.toProto()
      is TransformEvent.TransformAccepted -> event.toProto()
      is TransformEvent.TransformRejected -> event.toProto()
    }
    UsageTracker.log(proto)
  }

  /**
   * Unlike the other log methods, this when has an else. A new ChatBotEvent subtype therefore
   * compiles and is silently dropped until a branch is added for it.
   */
  override fun logChatBotEvent(event: ChatBotEvent) {
    // BotResponseError and the kinds not listed return early and are never sent to UsageTracker.
    val proto: AndroidStudioEvent.Builder = when (event) {
      is ChatBotEvent.UserFeedback -> event.toProto()
      is BotResponse -> event.toProto()
      is ChatBotEvent.BotResponseError -> return
      is ActionInvoked -> event.toProto()
      is ActionResult -> event.toProto()
      is ParseResult -> event.toProto()
      is ChatBotEvent.BotInvoked -> event.toProto()
      is ChatBotEvent.DependencySuggestion -> event.toProto()
      is ChatBotEvent.SlashAction -> event.toProto()
      is ChatBotEvent.HallucinationDetectorResult -> event.toProto()
      else -> return
    }
    UsageTracker.log(proto)
  }

  /**
   * Exclusion, configuration and geolocation events each have a single toProto, so no dispatch on
   * subtype is needed.
   */
  override fun logAiExcludeEvent(event: AiExcludeEvent) {
    val proto = event.toProto()
    UsageTracker.log(proto)
  }

  override fun logConfigurationEvent(event: ConfigurationEvent) {
    val proto = event.toProto()
    UsageTracker.log(proto)
  }

  override fun logGeolocationEvent(event: GeolocationEvent) {
    val proto = event.toProto()
    UsageTracker.log(proto)
  }

  /**
   * Both test scenario subtypes end in testScenarioEventBuilder, which tags them with kind
   * TEST_SCENARIO_EVENT.
   */
  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) {
    val proto: AndroidStudioEvent.Builder = when (event) {
      is StudioTestScenarioEvent.TestScenarioRequest -> event.toProto()
      is StudioTestScenarioEvent.TestScenarioResult -> event.toProto()
    }
    UsageTracker.log(proto)
  }

  /**
   * The parameter type is fully qualified because the proto PromptLibraryEvent is imported under
   * the same simple name. Both branches set kind PROMPT_LIBRARY_EVENT.
   */
  override fun logPromptLibraryEvent(event: com.android.studio.ml.PromptLibraryEvent) {
    val proto: AndroidStudioEvent.Builder = when(event) {
      is PromptLibraryUpdate -> event.toProto()
      is PromptLibraryInvoke -> event.toProto()
    }
    UsageTracker.log(proto)
  }

}

/**
 * Builds the aggregate message from the shown and accepted counts, the trigger, and the editor
 * file type derived from mimeType (UNKNOWN when it is null or maps to nothing). It also adds two
 * histograms converted from the intervalHistogram of latencies and of notAcceptedShownDurations.
 * The message is then nested under SmlCompletionEvent.aggregate and tagged SML_COMPLETION_EVENT.
 */
@VisibleForTesting
fun CompletionAggregateEvent.toProto(): AndroidStudioEvent.Builder {
  val request =
    SmlCompletionEvent.CompletionAggregateEvent.newBuilder()
      .setModelId(modelId)
      .setTrigger(trigger.toProto())
      .setFileType(languageToFileType(mimeType))
      .setCompletionsShown(completionsShown)
      .setCompletionsAccepted(completionsAccepted)
      .setLatenciesMs(HistogramUtil.toProto(latencies.intervalHistogram))
      .setNotAcceptedShownDurationsMs(
        HistogramUtil.toProto(notAcceptedShownDurations.intervalHistogram)
      )
      .let { SmlCompletionEvent.newBuilder().setAggregate(it) }
  return completionEventBuilder(request)
}

/**
 * Fills the nested request-error message in place through smlCompletionRequestErrorBuilder. The
 * protobuf builder returns that field's nested builder, so no separate build or set call is
 * needed.
 */
@VisibleForTesting
fun CompletionRequestError.toProto(): AndroidStudioEvent.Builder =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_COMPLETION_REQUEST_ERROR)
    .apply {
      smlCompletionRequestErrorBuilder.also {
        it.setModelId(modelId)
        // The gRPC response code is recorded only when status, its code and the code's value are
        // all non-null. Otherwise the field stays unset and only the model id is sent.
        status?.code?.value()?.let { code -> it.grpcErrorResponseCode = code }
      }
    }

/**
 * One-to-one mapping with no else, so a new Trigger value must get a branch here.
 */
private fun CompletionEvent.Trigger.toProto() =
  when (this) {
    CompletionEvent.Trigger.AUTOMATIC ->
      SmlCompletionEvent.CompletionAggregateEvent.Trigger.AUTOMATIC
    CompletionEvent.Trigger.USER -> SmlCompletionEvent.CompletionAggregateEvent.Trigger.USER
  }

private fun completionEventBuilder(request: SmlCompletionEvent.Builder) =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_COMPLETION_EVENT)
    .setSmlCompletionEvent(request)

/**
 * The request carries only the context and selection lengths. Session id, kind and phase are set
 * on the outer message, as in every transform event here.
 */
private fun TransformEvent.Request.toProto(): AndroidStudioEvent.Builder {
  val request =
    SmlTransformEvent.TransformRequest.newBuilder()
      .setContextLength(contextLength)
      .setSelectionLength(selectedLength)
      .build()
  return SmlTransformEvent.newBuilder()
    .setRequest(request)
    .setSessionId(sessionId)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
    .let { transformEventBuilder(it) }
}

/**
 * Exhaustive mapping of the three transform kinds, with no fallback value.
 */
private fun TransformEvent.Kind.toProto() =
  when (this) {
    TransformEvent.Kind.CUSTOM -> SmlTransformEvent.TransformKind.CUSTOM
    TransformEvent.Kind.DOCUMENT -> SmlTransformEvent.TransformKind.DOCUMENT
    TransformEvent.Kind.INTEGRATE_CODE_BLOCK -> SmlTransformEvent.TransformKind.INTEGRATE_CODE_BLOCK
  }

private fun TransformEvent.Phase.toProto() =
  when (this) {
    TransformEvent.Phase.REFINE -> SmlTransformEvent.TransformPhase.REFINE
    TransformEvent.Phase.REGENERATE -> SmlTransformEvent.TransformPhase.REGENERATE
    TransformEvent.Phase.INITIAL_TRANSFORM -> SmlTransformEvent.TransformPhase.INITIAL_TRANSFORM
  }

/**
 * The backend status is stored as the TransformError status code. No latency or metadata is
 * recorded for a failed response.
 */
private fun TransformEvent.ErrorResponse.toProto(): AndroidStudioEvent.Builder {
  val response =
    SmlTransformEvent.TransformResponse.newBuilder()
      .setBackendError(SmlTransformEvent.TransformError.newBuilder().setStatusCode(status))
  return SmlTransformEvent.newBuilder()
    .setResponse(response)
    .setSessionId(sessionId)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
    .let { transformEventBuilder(it) }
}

/**
 * Latency is truncated to whole milliseconds, so 1.9 ms is sent as 1 and anything under 1 ms as 0.
 */
private fun TransformEvent.SuccessResponse.toProto(): AndroidStudioEvent.Builder {
  val response =
    SmlTransformEvent.TransformResponse.newBuilder()
      .setResult(
        SmlTransformEvent.TransformResult.newBuilder()
          .setMetadata(metadata.toProto())
          .setLatencyMs(latency.inWholeMilliseconds)
      )
  return SmlTransformEvent.newBuilder()
    .setResponse(response)
    .setSessionId(sessionId)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
    .let { transformEventBuilder(it) }
}

/**
 * Shown, accepted and rejected events differ only in which sub-message holds the response
 * metadata. Their session id, kind and phase fields are set the same way.
 */
private fun TransformEvent.TransformShown.toProto(): AndroidStudioEvent.Builder {
  return SmlTransformEvent.newBuilder()
    .setSessionId(sessionId)
    .setShown(SmlTransformEvent.TransformShown.newBuilder().setMetadata(metadata.toProto()))
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
    .let { transformEventBuilder(it) }
}

private fun TransformEvent.TransformAccepted.toProto(): AndroidStudioEvent.Builder {
  return SmlTransformEvent.newBuilder()
    .setAccepted(
      SmlTransformEvent.TransformAccepted.newBuilder().setMetadata(metadata.toProto())
    )
    .setSessionId(sessionId)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
    .let { transformEventBuilder(it) }
}

private fun TransformEvent.TransformRejected.toProto(): AndroidStudioEvent.Builder {
  return SmlTransformEvent.newBuilder()
    .setRejected(
      SmlTransformEvent.TransformRejected.newBuilder().setMetadata(metadata.toProto())
    )
    .setSessionId(sessionId)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
    .let { transformEventBuilder(it) }
}

/**
 * Tags a transform message with SML_CODE_TRANSFORMATION_EVENT. Every transform toProto here ends
 * in this call.
 */
private fun transformEventBuilder(eventBuilder: SmlTransformEvent.Builder) =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_CODE_TRANSFORMATION_EVENT)
    .setSmlTransformEvent(eventBuilder)

/**
 * Each nullable flag is copied only when non-null, so an unknown setting leaves its field unset
 * instead of being sent as false. Two fields are renamed on the way: the onboarding flags go to
 * the BotOnboarding fields, and contextSharingEnabled goes to projectContextEnabled.
 */
private fun ConfigurationEvent.toProto(): AndroidStudioEvent.Builder {
  val e = SmlConfigurationEvent.newBuilder()
  smlAvailable?.let { e.setSmlAvailable(it) }
  onboardingStarted?.let { e.setBotOnboardingStarted(it) }
  onboardingCompleted?.let { e.setBotOnboardingCompleted(it) }
  transformEnabled?.let { e.setTransformEnabled(it) }
  completionEnabled?.let { e.setCompletionEnabled(it) }
  contextSharingEnabled?.let { e.setProjectContextEnabled(it) }
  return configurationEventBuilder(e)
}

/**
 * Uses the same null-skipping pattern as the configuration event, so only non-null blocked flags
 * are written.
 */
private fun AiExcludeEvent.toProto(): AndroidStudioEvent.Builder {
  val event = SmlAiExcludeEvent.newBuilder()
  pasteBlocked?.let { event.setPasteBlocked(it) }
  intentionActionBlocked?.let { event.setIntentionActionBlocked(it) }
  passiveActionBlocked?.let { event.setPassiveActionBlocked(it) }
  contextBlocked?.let { event.setContextBlocked(it) }
  return aiExcludeEventBuilder(event)
}

/**
 * checkSuccessful mirrors isSuccessful for every event. A gRPC code is added only when the event
 * is a GeolocationEvent.Failed whose status, code and value are all non-null.
 */
@VisibleForTesting
fun GeolocationEvent.toProto(): AndroidStudioEvent.Builder =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_GEOLOCATION_EVENT)
    .apply {
      smlGeolocationEventBuilder.also {
        it.setModelId(modelId)
        it.checkSuccessful = isSuccessful
        (this@toProto as? GeolocationEvent.Failed)?.status?.code?.value()?.let { code ->
          it.grpcErrorResponseCode = code
        }
      }
    }

private fun configurationEventBuilder(configuration: SmlConfigurationEvent.Builder) =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_CONFIGURATION_EVENT)
    .setSmlConfigurationEvent(configuration)

private fun aiExcludeEventBuilder(event: SmlAiExcludeEvent.Builder) =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_AI_EXCLUDE_EVENT)
    .setSmlAiExcludeEvent(event)

/**
 * Maps a MimeType to the coarser editor file type used in metrics. Several types share one bucket:
 * MANIFEST goes to XML, GROOVY and GRADLE to GROOVY, C and CPP to NATIVE, and GRADLE_KTS to
 * KOTLIN_SCRIPT.
 */
private fun languageToFileType(language: MimeType?): EditorFileType =
  when {
    language == MimeType.JAVA -> EditorFileType.JAVA
    language == MimeType.KOTLIN -> EditorFileType.KOTLIN
    language == MimeType.XML -> EditorFileType.XML
    language == MimeType.JSON -> EditorFileType.JSON
    language == MimeType.GRADLE_KTS -> EditorFileType.KOTLIN_SCRIPT
    language == MimeType.TOML -> EditorFileType.TOML
    language == MimeType.MANIFEST -> EditorFileType.XML
    language == MimeType.GROOVY || language == MimeType.GRADLE -> EditorFileType.GROOVY
    language == MimeType.C || language == MimeType.CPP -> EditorFileType.NATIVE
    language == MimeType.DART -> EditorFileType.DART
    language == MimeType.PROTO -> EditorFileType.PROTO
    else -> {
      // Retry with the normalized type when normalizing changes it.
      val parent = language?.let { normalize(it) }
      // Recurses when normalizing changed the type, so a type whose normalized form is
      // MimeType.KOTLIN reports KOTLIN. When normalize returns the same type, or the input is
      // null, the answer is UNKNOWN. A non-null type that normalizes to null takes one more call
      // with null, which then yields UNKNOWN.
      if (if (parent == null) language != null else parent != language) {
        languageToFileType(parent)
      } else {
        EditorFileType.UNKNOWN
      }
    }
  }

/**
 * Listed follow-up actions map one-to-one. Any other value maps to INVALID instead of failing.
 */
private fun convertAction(action: FollowUpAction) =
  when (action) {
    FollowUpAction.ADD_DEPENDENCY -> SmlChatBotEvent.Action.ADD_DEPENDENCY
    FollowUpAction.BROWSE_TOPIC -> SmlChatBotEvent.Action.BROWSE_TOPIC
    FollowUpAction.MOVE_TO_CARET -> SmlChatBotEvent.Action.MOVE_TO_CARET
    FollowUpAction.MOVE_TO_NEW_FILE -> SmlChatBotEvent.Action.MOVE_TO_NEW_FILE
    FollowUpAction.MERGE_MANIFEST -> SmlChatBotEvent.Action.MERGE_MANIFEST
    FollowUpAction.EXPLORE_IN_PLAYGROUND -> SmlChatBotEvent.Action.EXPLORE_IN_PLAYGROUND
    FollowUpAction.MERGE_SUGGESTION -> SmlChatBotEvent.Action.MERGE_SUGGESTION
    FollowUpAction.INSERT_RESOURCES -> SmlChatBotEvent.Action.INSERT_RESOURCES
    FollowUpAction.INSERT_NAME_SUGGESTIONS -> SmlChatBotEvent.Action.INSERT_NAME_SUGGESTIONS
    FollowUpAction.COPY_BUTTON -> SmlChatBotEvent.Action.COPY_BUTTON
    FollowUpAction.COPY_MANUAL -> SmlChatBotEvent.Action.COPY_MANUAL
    else -> SmlChatBotEvent.Action.INVALID
  }

/**
 * Exhaustive over EntryPoint. OTHER is the one value whose proto name differs, and it maps to
 * UNKNOWN.
 */
private fun convertEntryPoint(entryPoint: EntryPoint) =
  when (entryPoint) {
    EntryPoint.DOCUMENT -> SmlChatBotEvent.EntryPoint.DOCUMENT
    EntryPoint.COMMENT -> SmlChatBotEvent.EntryPoint.COMMENT
    EntryPoint.SIMPLIFY -> SmlChatBotEvent.EntryPoint.SIMPLIFY
    EntryPoint.EXPLAIN -> SmlChatBotEvent.EntryPoint.EXPLAIN
    EntryPoint.IDE_ERROR -> SmlChatBotEvent.EntryPoint.IDE_ERROR
    EntryPoint.SYNC -> SmlChatBotEvent.EntryPoint.SYNC
    EntryPoint.BUILD -> SmlChatBotEvent.EntryPoint.BUILD
    EntryPoint.CRASHLYTICS -> SmlChatBotEvent.EntryPoint.CRASHLYTICS
    EntryPoint.PLAY_VITALS -> SmlChatBotEvent.EntryPoint.PLAY_VITALS
    EntryPoint.OTHER_EDITOR -> SmlChatBotEvent.EntryPoint.OTHER_EDITOR
    EntryPoint.LOGCAT -> SmlChatBotEvent.EntryPoint.LOGCAT
    EntryPoint.OTHER -> SmlChatBotEvent.EntryPoint.UNKNOWN
  }

/** Converts a Chat Bot Command to its proto representation. */
private fun convertCommand(command: Command) =
  when (command.name) {
    "gototest" -> SmlChatBotEvent.Command.CMD_GOTOTEST
    "format" -> SmlChatBotEvent.Command.CMD_FORMAT
    "terminal" -> SmlChatBotEvent.Command.CMD_TERMINAL
    "rename" -> SmlChatBotEvent.Command.CMD_RENAME
    "screenshot" -> SmlChatBotEvent.Command.CMD_SCREENSHOT
    "profile" -> SmlChatBotEvent.Command.CMD_PROFILE
    "unsplit" -> SmlChatBotEvent.Command.CMD_UNSPLIT
    "me" -> SmlChatBotEvent.Command.CMD_ME
    "run" -> SmlChatBotEvent.Command.CMD_RUN
    "edit" -> SmlChatBotEvent.Command.CMD_EDIT
    "help" -> SmlChatBotEvent.Command.CMD_HELP
    "open" -> SmlChatBotEvent.Command.CMD_OPEN
    "redo" -> SmlChatBotEvent.Command.CMD_REDO
    "save" -> SmlChatBotEvent.Command.CMD_SAVE
    "stop" -> SmlChatBotEvent.Command.CMD_STOP
    "sync" -> SmlChatBotEvent.Command.CMD_SYNC
    "test" -> SmlChatBotEvent.Command.CMD_TEST
    "undo" -> SmlChatBotEvent.Command.CMD_UNDO
    "about" -> SmlChatBotEvent.Command.CMD_ABOUT
    "build" -> SmlChatBotEvent.Command.CMD_BUILD
    "clear" -> SmlChatBotEvent.Command.CMD_CLEAR
    "close" -> SmlChatBotEvent.Command.CMD_CLOSE
    "debug" -> SmlChatBotEvent.Command.CMD_DEBUG
    "split" -> SmlChatBotEvent.Command.CMD_SPLIT
    "history" -> SmlChatBotEvent.Command.CMD_HISTORY
    else -> SmlChatBotEvent.Command.CMD_OTHER
  }

/**
 * Pairs the response metadata with the user's rating, converted into a sentiment.
 */
private fun UserFeedback.toProto() =
  SmlChatBotEvent.newBuilder()
    .setUserFeedback(
      SmlChatBotEvent.UserFeedback.newBuilder()
        .setMetadata(metadata.toProto())
        .setSentiment(feedbackState.asSentiment())
    )
    .let { chatBotEventBuilder(it) }

/**
 * NotSet maps to UNKNOWN, so feedback without a rating is still logged.
 */
private fun MessageFeedbackModel.Rating.asSentiment() =
  when (this) {
    MessageFeedbackModel.Rating.Upvoted -> SmlChatBotEvent.UserFeedback.Sentiment.POSITIVE
    MessageFeedbackModel.Rating.Downvoted -> SmlChatBotEvent.UserFeedback.Sentiment.NEGATIVE
    MessageFeedbackModel.Rating.NotSet -> SmlChatBotEvent.UserFeedback.Sentiment.UNKNOWN
  }

/**
 * Total latency is always set, while retrieval latency is added only when non-zero.
 */
private fun BotResponse.toProto() =
  SmlChatBotEvent.newBuilder()
    .setResponse(
      SmlChatBotEvent.BotResponse.newBuilder()
        .setMetadata(metadata.toProto())
        .setLatencyMs(latency.inWholeMilliseconds)
        .also {
          // A response with zero retrieval latency is sent with that field absent rather than as 0
          // ms.
          if (retrievalLatency != Duration.ZERO) {
            it.setRetrievalLatencyMs(retrievalLatency.inWholeMilliseconds)
          }
        }
    )
    .let { chatBotEventBuilder(it) }

/**
 * Action invoked and action result share the action mapping and take the file type from language.
 * The result also records whether the action succeeded.
 */
private fun ActionInvoked.toProto() =
  SmlChatBotEvent.newBuilder()
    .setActionInvoked(
      SmlChatBotEvent.ActionInvoked.newBuilder()
        .setMetadata(metadata.toProto())
        .setAction(convertAction(action))
        .setFileType(languageToFileType(language))
    )
    .let { chatBotEventBuilder(it) }

private fun ActionResult.toProto() =
  SmlChatBotEvent.newBuilder()
    .setActionResult(
      SmlChatBotEvent.ActionResult.newBuilder()
        .setMetadata(metadata.toProto())
        .setAction(convertAction(action))
        .setFileType(languageToFileType(language))
        .setSuccess(success)
    )
    .let { chatBotEventBuilder(it) }

/**
 * The source field hasErrors is written to the proto's hasError, beside success and didTimeout.
 */
private fun ParseResult.toProto() =
  SmlChatBotEvent.newBuilder()
    .setParseResult(
      SmlChatBotEvent.ParseResult.newBuilder()
        .setMetadata(metadata.toProto())
        .setFileType(languageToFileType(language))
        .setSuccess(success)
        .setHasError(hasErrors)
        .setDidTimeout(didTimeout)
    )
    .let { chatBotEventBuilder(it) }

/**
 * Only the entry point is sent. Unlike most chat events, no response metadata is attached.
 */
private fun BotInvoked.toProto() =
  SmlChatBotEvent.newBuilder()
    .setBotInvoked(
      SmlChatBotEvent.BotInvoked.newBuilder().setEntryPoint(convertEntryPoint(entryPoint))
    )
    .let { chatBotEventBuilder(it) }

/**
 * Records whether the suggested dependency was accepted, together with the response metadata.
 */
private fun DependencySuggestion.toProto() =
  SmlChatBotEvent.newBuilder()
    .setDependencySuggestion(
      SmlChatBotEvent.DependencySuggestion.newBuilder()
        .setMetadata(metadata.toProto())
        .setAccepted(accepted)
    )
    .let { chatBotEventBuilder(it) }

/**
 * The command is matched by its name, and a name not in convertCommand's list is logged as
 * CMD_OTHER. No metadata is attached.
 */
private fun ChatBotEvent.SlashAction.toProto() =
  SmlChatBotEvent.newBuilder()
    .setSlashAction(SmlChatBotEvent.SlashAction.newBuilder().setCommand(convertCommand(command)))
    .let { chatBotEventBuilder(it) }

/**
 * Domains and hallucination types are mapped element by element, keeping their order. Empty lists
 * add no entries.
 */
private fun HallucinationDetectorResult.toProto() =
  SmlChatBotEvent.newBuilder()
    .setHallucinationDetectorResult(
      SmlChatBotEvent.HallucinationDetectorResult.newBuilder()
        .setMetadata(metadata.toProto())
        .setHasHallucination(hasHallucination)
        .setFileType(languageToFileType(language))
        .addAllCodeDomains(codeDomains.map { it.toProto() })
        .addAllHallucinationTypes(hallucinationTypes.map { it.toProto() })
        .setDidTimeout(didTimeout)
    )
    .let { chatBotEventBuilder(it) }

private fun CodeDomain.toProto() =
  when (this) {
    CodeDomain.COMPOSE -> SmlChatBotEvent.CodeDomain.COMPOSE
  }

private fun HallucinationType.toProto() =
  when (this) {
    HallucinationType.BAD_API -> SmlChatBotEvent.HallucinationType.BAD_API
    HallucinationType.COMPOSE_SEMANTICS -> SmlChatBotEvent.HallucinationType.COMPOSE_SEMANTICS
  }

/**
 * traceId becomes the RPC global id and all experiment ids are appended. The builder is returned
 * unbuilt, and each caller passes it to setMetadata.
 */
private fun SmlMetadata.toProto() =
  SmlResponseMetadata.newBuilder()
    .setRpcGlobalId(traceId)
    .addAllServerExperimentIds(experimentIds)

/**
 * Target and test file languages go through languageToFileType separately, so either one may be
 * UNKNOWN.
 */
private fun StudioTestScenarioEvent.TestScenarioRequest.toProto(): AndroidStudioEvent.Builder {
  val request =
    TestScenarioEvent.TestScenarioRequest.newBuilder()
      .setContextLength(contextLength)
      .setTargetFileLanguage(languageToFileType(targetFileLanguage))
      .setTestFileLanguage(languageToFileType(testFileLanguage))
      .build()
  return TestScenarioEvent.newBuilder()
    .setRequest(request)
    .let { testScenarioEventBuilder(it) }
}

/**
 * Exhaustive mapping that carries GENERATION_TYPE_UNDEFINED through unchanged rather than dropping
 * it.
 */
private fun StudioTestScenarioEvent.GenerationType.toProto(): TestScenarioEvent.GenerationType {
  return when (this) {
    StudioTestScenarioEvent.GenerationType.GENERATION_TYPE_UNDEFINED ->
      TestScenarioEvent.GenerationType.GENERATION_TYPE_UNDEFINED
    StudioTestScenarioEvent.GenerationType.NEW_FILE ->
      TestScenarioEvent.GenerationType.NEW_FILE
    StudioTestScenarioEvent.GenerationType.EXISTING_FILE ->
      TestScenarioEvent.GenerationType.EXISTING_FILE
  }
}

/**
 * The counts of misformatted responses, accepts and declines are copied as they are, along with
 * the generation type.
 */
private fun StudioTestScenarioEvent.TestScenarioResult.toProto(): AndroidStudioEvent.Builder {
  val request =
    TestScenarioEvent.TestScenarioResult.newBuilder()
      .setMisformattedResponseCount(misformattedResponseCount)
      .setGenerationType(generationType.toProto())
      .setNumAccept(numAccept)
      .setNumDecline(numDecline)
      .build()
  return TestScenarioEvent.newBuilder()
    .setTestScenarioResult(request)
    .let { testScenarioEventBuilder(it) }
}

private fun testScenarioEventBuilder(e: TestScenarioEvent.Builder) =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.TEST_SCENARIO_EVENT)
    .setTestScenarioEvent(e)

/**
 * This wrapper is public, unlike the others, so code outside this file can also wrap an
 * SmlChatBotEvent with kind SML_CHATBOT_EVENT. Every chat toProto here ends in it.
 */
fun chatBotEventBuilder(e: SmlChatBotEvent.Builder): AndroidStudioEvent.Builder =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_CHATBOT_EVENT)
    .setSmlChatBotEvent(e)

/**
 * Prompt library events build the outer event inline instead of through a wrapper helper. An
 * update records only the number of prompts in the library.
 */
private fun PromptLibraryUpdate.toProto() =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.PROMPT_LIBRARY_EVENT)
    .setPromptLibraryEvent(
      PromptLibraryEvent.newBuilder()
        .setUpdate(
          PromptLibraryEvent.Update.newBuilder().setPromptsInLibrary(totalPromptsInLibrary)
        )
    )

/**
 * An invoke records only the file type derived from its language.
 */
private fun PromptLibraryInvoke.toProto() =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.PROMPT_LIBRARY_EVENT)
    .setPromptLibraryEvent(
      PromptLibraryEvent.newBuilder()
        .setInvoke(
          PromptLibraryEvent.Invoke.newBuilder().setFileType(languageToFileType(language))
        )
    )
