/*
 * Converts each kind of metrics event into a usage-tracker builder and passes it to
 * UsageTracker.log, keeping no state between calls. Each method picks the conversion for the
 * event's subtype with a when expression that has no else branch. Because the compiler requires
 * these expressions to be exhaustive, a new event subtype fails to compile until a branch is added
 * here. Chat bot events are the only ones that can be dropped, and each call logs at most one
 * builder.
 */
package com.android.studio.ml

import com.android.tools.analytics.UsageTracker

/** [MetricsReporter] implementation that sends metrics to Clearcut */
class ClearcutMetricsReporter : MetricsReporter {
  /**
   * Both completion subtypes produce a builder, so every completion event is logged.
   */
  override fun logCompletionEvent(event: CompletionEvent) {
    UsageTracker.log(
      when (event) {
        is CompletionEvent.CompletionRequestError -> toProto(event)
        is CompletionEvent.CompletionAggregateEvent -> toProto(event)
      }
    )
  }

  override fun logTransformEvent(event: TransformEvent) {
    UsageTracker.log(
      when (event) {
        is TransformEvent.Request -> toProto(event)
        is TransformEvent.SuccessResponse -> toProto(event)
        is TransformEvent.ErrorResponse -> toProto(event)
        is TransformEvent.TransformShown -> toProto(event)
        is TransformEvent.TransformAccepted -> toProto(event)
        is TransformEvent.TransformRejected -> toProto(event)
      }
    )
  }

  override fun logChatBotEvent(event: ChatBotEvent) {
    // Folder context, response chunk and response error events map to null instead of a builder.
    val builder =
      when (event) {
        is ChatBotEvent.ActionInvoked -> event.toProto()
        is ChatBotEvent.ActionResult -> event.toProto()
        is ChatBotEvent.BotInvoked -> event.toProto()
        is ChatBotEvent.BotResponse -> event.toProto()
        is ChatBotEvent.DeprecationShown -> event.toProto()
        is ChatBotEvent.DependencySuggestion -> event.toProto()
        is ChatBotEvent.ParseResult -> event.toProto()
        is ChatBotEvent.UserFeedback -> event.toProto()
        is ChatBotEvent.SlashAction -> event.toProto()
        is ChatBotEvent.QueryBoxEvent -> event.toProto()
        is ChatBotEvent.ContextDrawerEvent -> event.toProto()
        is ChatBotEvent.ToolCallEvent -> event.toProto()
        is ChatBotEvent.ToolCallFollowUpEvent -> event.toProto()
        is ChatBotEvent.ToolCallResponse -> event.toProto()
        // These events are not logged.
        is ChatBotEvent.FolderContextEvent -> null
        is ChatBotEvent.BotResponseChunk -> null
        is ChatBotEvent.BotResponseError -> null
      }
    // This null check is what keeps those three chat bot subtypes from reaching UsageTracker.
    if (builder != null) {
      UsageTracker.log(builder)
    }
  }

  /**
   * Exclusion events need no subtype branch: a single toProto on the event yields the builder.
   */
  override fun logAiExcludeEvent(event: AiExcludeEvent) {
    val builder = event.toProto()
    UsageTracker.log(builder)
  }

  override fun logConfigurationEvent(event: ConfigurationEvent) {
    val builder = event.toProto()
    UsageTracker.log(builder)
  }

  override fun logGeolocationEvent(event: GeolocationEvent) {
    val builder = event.toProto()
    UsageTracker.log(builder)
  }

  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) {
    // Both test scenario subtypes produce a builder, so none are skipped.
    UsageTracker.log(
      when (event) {
        is StudioTestScenarioEvent.TestScenarioRequest -> event.toProto()
        is StudioTestScenarioEvent.TestScenarioResult -> event.toProto()
      }
    )
  }

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {
    // Both prompt library subtypes are always logged.
    UsageTracker.log(
      when (event) {
        is PromptLibraryEvent.PromptLibraryUpdate -> event.toProto()
        is PromptLibraryEvent.PromptLibraryInvoke -> event.toProto()
      }
    )
  }

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {
    // Advertiser events convert with one toProto call and no subtype branch.
    val builder = event.toProto()
    UsageTracker.log(builder)
  }
}
