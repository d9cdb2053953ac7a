package com.android.studio.ml

import com.android.studio.ml.ChatBotEvent.ActionInvoked
import com.android.studio.ml.ChatBotEvent.ActionResult
import com.android.studio.ml.ChatBotEvent.BotResponse
import com.android.studio.ml.ChatBotEvent.ParseResult
import com.android.studio.ml.CompletionEvent.CompletionAggregateEvent
import com.android.studio.ml.CompletionEvent.CompletionRequestError
import com.android.tools.analytics.UsageTracker
import com.google.wireless.android.sdk.stats.AndroidStudioEvent

/** Reports usages through Clearcut events using the [UsageTracker] API. */
class ClearcutMetricsReporter : MetricsReporter {

  override fun logCompletionEvent(event: CompletionEvent) {
    // The `when` has no else branch, so a new CompletionEvent subtype will not compile until it is
    // mapped here.
    val proto: AndroidStudioEvent.Builder = when(event) {
      is CompletionAggregateEvent -> event.toProto()
      is CompletionRequestError -> event.toProto()
    }
    // Protos are passed to UsageTracker as builders; they are not built in this class.
    UsageTracker.log(proto)
  }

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

  override fun logChatBotEvent(event: ChatBotEvent) {
    // Every ChatBotEvent subtype must be listed. BotResponseError returns early and is never sent
    // to UsageTracker.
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
    }
    UsageTracker.log(proto)
  }

  override fun logAiExcludeEvent(event: AiExcludeEvent) {
    // AiExcludeEvent, ConfigurationEvent and GeolocationEvent each convert through a single
    // toProto with no per-subtype mapping.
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

  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) {
    // Like the other handlers, this `when` must stay exhaustive, so new scenario event kinds must
    // be added here.
    val proto: AndroidStudioEvent.Builder = when (event) {
      is StudioTestScenarioEvent.TestScenarioRequest -> event.toProto()
      is StudioTestScenarioEvent.TestScenarioResult -> event.toProto()
    }
    UsageTracker.log(proto)
  }

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {
    val proto: AndroidStudioEvent.Builder = when(event) {
      is PromptLibraryEvent.PromptLibraryUpdate -> event.toProto()
      is PromptLibraryEvent.PromptLibraryInvoke -> event.toProto()
    }
    UsageTracker.log(proto)
  }

}
