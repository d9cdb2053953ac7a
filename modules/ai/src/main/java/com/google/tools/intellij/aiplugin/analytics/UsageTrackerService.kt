/*
 * Each public method pairs a fixed event name with key/value metadata and hands it to the private
 * track, which is the only place that checks consent, writes the log line and sends. Some events
 * share a name and differ only by their keys: a failure adds failure_reason and, for
 * loadCodeAssist, drops tier_id. Consent is one application-wide boolean in PropertiesComponent,
 * so turning it off silences every later event at once, with nothing queued.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.PromptLibraryEvent
import com.google.tools.intellij.aiplugin.analytics.senders.sendUsageEvent
import com.google.tools.intellij.aiplugin.logs.GeminiBackendLogger
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.time.Duration

/**
 * The AI plug-in's usage statistics: each `track*` call records one event (a name and its metadata) in the backend log
 * and sends it to the metrics senders (sendUsageEvent), while the user shares usage data ([isEnabled]) and no administrator blocks it ([isAdminTelemetryBlocked]).
 */
@Service
class UsageTrackerService {
  /** No administrator policy reaches this build, so none blocks usage statistics. */
  val isAdminTelemetryBlocked: Boolean = false

  /**
   * True until the user turns sharing off.
   */
  fun isEnabled(): Boolean = PropertiesComponent.getInstance().getBoolean(ENABLED, true)

  /**
   * With true as the default, setting true clears the stored key rather than writing it.
   */
  fun setEnabled(enabled: Boolean) = PropertiesComponent.getInstance().setValue(ENABLED, enabled, true)

  fun trackOnboardingStart() = track("cloudcode.aipp.onboarding.start")

  /**
   * A null tierId is dropped from both the log line and the sent event.
   */
  fun trackOnboardingLoadCodeAssistant(tierId: String?, elapsed: Duration) =
    track("cloudcode.aipp.onboarding.loadCodeAssist", "tier_id" to tierId, "duration_ms" to elapsed.toMillis())

  /**
   * Same name as the success event; the exception's simple class name is the reason, and it is
   * empty for anonymous classes.
   */
  fun trackOnboardingLoadCodeAssistantFailure(elapsed: Duration, e: Exception) =
    track("cloudcode.aipp.onboarding.loadCodeAssist", "duration_ms" to elapsed.toMillis(), "failure_reason" to e.javaClass.simpleName)

  fun trackOnboardingCall(tierId: String?, elapsed: Duration) =
    track("cloudcode.aipp.onboarding.onboardUser", "tier_id" to tierId, "duration_ms" to elapsed.toMillis())

  /**
   * Recorded while onboarding polls for completion, before the completed event.
   */
  fun trackOnboardingCallPoll(tierId: String?, elapsed: Duration) =
    track("cloudcode.aipp.onboarding.onboardUser.poll", "tier_id" to tierId, "duration_ms" to elapsed.toMillis())

  fun trackOnboardingCallCompleted(tierId: String?, elapsed: Duration) =
    track("cloudcode.aipp.onboarding.onboardUser.completed", "tier_id" to tierId, "duration_ms" to elapsed.toMillis())

  /**
   * Shares the completed event's name and adds failure_reason.
   */
  fun trackOnboardingCallCompletedFailure(tierId: String?, elapsed: Duration, e: Exception) =
    track(
      "cloudcode.aipp.onboarding.onboardUser.completed",
      "tier_id" to tierId,
      "duration_ms" to elapsed.toMillis(),
      "failure_reason" to e.javaClass.simpleName,
    )

  fun trackTierChangeUpgraded() = track("cloudcode.aipp.tier.upgraded")

  fun trackTierChangeDowngraded() = track("cloudcode.aipp.tier.downgraded")

  fun trackUpsellNotificationShown() = track("cloudcode.aipp.tier.upsell.shown")

  fun trackConversationOfferedPartialStartFailure(e: Exception) =
    track("cloudcode.aipp.conversation.offered.partial.start", "failure_reason" to e.javaClass.simpleName)

  /**
   * Has no trace id, so the view cannot be tied to a chat answer.
   */
  fun trackDiffViewButtonClick(linesChanges: Int, byteSize: Int) =
    track("cloudcode.aipp.diff.view", "lines_changed" to linesChanges, "byte_size" to byteSize)

  /**
   * Only the trace id is taken from chatMetadata; its other fields are not recorded here.
   */
  fun trackDiffCodeAccepted(linesChanges: Int, byteSize: Int, addedLinesCount: Int, language: String, chatMetadata: ChatMetadata) =
    track(
      "cloudcode.aipp.diff.accepted",
      "lines_changed" to linesChanges,
      "byte_size" to byteSize,
      "added_lines" to addedLinesCount,
      "language" to language,
      "trace_id" to chatMetadata.traceId,
    )

  /**
   * When traceId is null the event carries only failure_reason.
   */
  fun trackConversationOfferedFailure(traceId: String?, t: Throwable) =
    track("cloudcode.aipp.conversation.offered", "trace_id" to traceId, "failure_reason" to t.javaClass.simpleName)

  /**
   * inWholeMilliseconds truncates, e.g. 1.9 ms gives 1; a null time to first token is left out.
   */
  fun trackConversationOffered(chatMetadata: ChatMetadata, latency: kotlin.time.Duration, timeToFirstToken: kotlin.time.Duration?) =
    track(
      "cloudcode.aipp.conversation.offered",
      "trace_id" to chatMetadata.traceId,
      "duration_ms" to latency.inWholeMilliseconds,
      "time_to_first_token_ms" to timeToFirstToken?.inWholeMilliseconds,
      "citation_count" to chatMetadata.citationCount,
      "included_code" to chatMetadata.isCodeResponse,
    )

  fun trackConversationOfferedPartialStart(traceId: String, latency: kotlin.time.Duration) =
    track("cloudcode.aipp.conversation.offered.partial.start", "trace_id" to traceId, "duration_ms" to latency.inWholeMilliseconds)

  fun trackConversationOfferedPartialEnd(chatMetadata: ChatMetadata, latency: kotlin.time.Duration) =
    track("cloudcode.aipp.conversation.offered.partial.end", "trace_id" to chatMetadata.traceId, "duration_ms" to latency.inWholeMilliseconds)

  /**
   * chunk_size counts UTF-16 chars, not bytes.
   */
  fun trackConversationOfferedPartialChunk(traceId: String, chunk: String) =
    track("cloudcode.aipp.conversation.offered.partial.chunk", "trace_id" to traceId, "chunk_size" to chunk.length)

  /** [value] names the event: the thumbs up or down of a chat answer. */
  fun trackFeedbackValue(value: String, chatMetadata: ChatMetadata) = track(value, "trace_id" to chatMetadata.traceId)

  /**
   * The event type is sent as its toString text.
   */
  fun trackQueryBoxEvent(event: ChatBotEvent.QueryBoxEvent) = track("cloudcode.aipp.querybox", "type" to event.type)

  fun trackFolderContextEvent(event: ChatBotEvent.FolderContextEvent) =
    track("cloudcode.aipp.folder.context", "max_files" to event.maxFiles)

  fun trackCustomSlashCommandsUpdated(event: PromptLibraryEvent.PromptLibraryUpdate) =
    track("cloudcode.aipp.prompt.library.updated", "total_prompts" to event.totalPromptsInLibrary)

  fun trackReleaseNotesOpen(source: String) = track("cloudcode.aipp.release.notes.opened", "source" to source)

  fun trackPromptForChatInvoked(variableCount: Int) = track("cloudcode.aipp.prompt.invoked", "variable_count" to variableCount)

  /**
   * Consent is read on every call, so a change applies to the next event without restart.
   */
  private fun track(name: String, vararg metadata: Pair<String, Any?>) {
    if (!isEnabled() || isAdminTelemetryBlocked) return
    // For example, track("x", "tier_id" to null, "duration_ms" to 12) logs "usage event x
    // {duration_ms=12}".
    val values = metadata.filter { it.second != null }.joinToString(", ") { "${it.first}=${it.second}" }
    GeminiBackendLogger.INSTANCE.info("usage event $name {$values}")
    // The full list goes on, nulls included; sendUsageEvent drops the null values itself.
    sendUsageEvent(name, metadata.toList())
  }

  companion object {
    private const val ENABLED = "aiplugin.usage.tracking.enabled"

    /**
     * Application-level service, one instance shared by all callers.
     */
    fun getInstance(): UsageTrackerService = service<UsageTrackerService>()
  }
}
