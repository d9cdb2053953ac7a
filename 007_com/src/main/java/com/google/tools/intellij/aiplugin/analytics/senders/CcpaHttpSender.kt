/*
 * Turns batches of Clearcut log events into CCPA CodeAssistMetric objects and sends them for the
 * current CAIC project. sendPing reads the project id and runs sendPingSuspending inside
 * runBlocking. It returns a fixed 60-second wait on success and an empty Optional if any exception
 * is thrown. payloadToCodeAssistMetrics parses each event's source extension JSON and picks a
 * builder by event name; events with unknown names are dropped. Each builder flattens the metadata
 * list into a key map, copies typed fields from it, and gets its status string from
 * getStatusByMetadata.
 */
package com.google.tools.intellij.aiplugin.analytics.senders

import com.google.api.services.cloudcode_pa.v1internal.model.CodeAssistMetric
import com.google.api.services.cloudcode_pa.v1internal.model.ConversationInteraction
import com.google.api.services.cloudcode_pa.v1internal.model.ConversationOffered
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateCodeUI
import com.google.api.services.cloudcode_pa.v1internal.model.InlineCompletionAccepted
import com.google.api.services.cloudcode_pa.v1internal.model.InlineCompletionOffered
import com.google.api.services.cloudcode_pa.v1internal.model.StreamingLatency
import com.google.cloud.tools.intellij.analytics.firelog.ClearcutEventPayload
import com.google.cloud.tools.intellij.analytics.firelog.EventMetadata
import com.google.cloud.tools.intellij.analytics.firelog.LogEvent
import com.google.cloud.tools.intellij.analytics.firelog.MetricsSender
import com.google.cloud.tools.intellij.analytics.firelog.SourceExtensionJson
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.CaseFormat
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.Optional
import kotlinx.coroutines.runBlocking

/**
 * Metrics sender that converts Clearcut log events to CCPA CodeAssistMetrics and sends them.
 */
class CcpaHttpSender : MetricsSender {
  override val id = "ccpa"

  companion object {
    private val logger: Logger = Logger.getInstance(Companion::class.java)

    /**
     * Parses the text as a double, divides by 1000 and formats it with three decimals and an "s"
     * suffix, so "250" becomes "0.250s". Locale.US keeps the decimal separator a dot. Text that is
     * not a number gives null, which leaves the target field unset.
     */
    private fun millisToDurationString(millisString: String): String? {
      return millisString.toDoubleOrNull()?.let { millis -> String.format(Locale.US, "%.3fs", millis / 1000) }
    }
  }

  /**
   * Returned by sendPing only after the send completes without an exception.
   */
  private val defaultWaitTime = Duration.ofSeconds(60)

  override fun sendPing(body: ClearcutEventPayload): Optional<Duration> {
    try {
      // Reading the project id happens inside the try, so a failure here is logged and reported as
      // an empty result, like a failed send.
      val projectId: String = service<CaicProjectService>().caicProjectId.value
      // runBlocking holds the calling thread until the suspending send finishes.
      runBlocking {
        sendPingSuspending(projectId, this@CcpaHttpSender, body)
      }
    }
    catch (e: Exception) {
      logger.warn("Exception while sending metrics to CCPA", e)
      // An empty Optional reports failure to the caller instead of the usual wait time.
      return Optional.empty()
    }
    return Optional.of(defaultWaitTime)
  }

  /**
   * Convert ClearcutEventPayload to CCPA CodeAssistMetric
   */
  @VisibleForTesting
  fun payloadToCodeAssistMetrics(
    eventPayload: ClearcutEventPayload,
  ): List<CodeAssistMetric> {
    // mapNotNull drops every event whose lambda yields null, meaning any event name not matched
    // below.
    return eventPayload.logEvents.mapNotNull { logEvent: LogEvent ->
      val sourceExtensionJson: SourceExtensionJson = MetricsSender.GSON.fromJson(logEvent.sourceExtensionJson,
                                                                                 SourceExtensionJson::class.java)
      // The thumbs-up and thumbs-down names share one builder and differ only in the interaction
      // string. The lambda's value is the chosen metric after setTimestamp, or null for unmatched
      // names. An eventTimeMs of 1000 becomes the ISO-8601 UTC string 1970-01-01T00:00:01Z.
      val metric: CodeAssistMetric? = when (sourceExtensionJson.eventName) {
        "cloudcode.duetAI.generateCode" -> generateCodeEvent()
        "cloudcode.aipp.conversation.offered" -> conversationOfferedEvent(sourceExtensionJson)
        "cloudcode.aipp.inlinecompletion.offered" -> inlineCompletionOfferedEvent(sourceExtensionJson)
        "cloudcode.aipp.inlinecompletion.accepted" -> inlineCompletionAcceptedEvent(sourceExtensionJson)
        "cloudcode.aipp.conversation.thumbsup" -> conversationInteractionEvent(sourceExtensionJson, "THUMBSUP")
        "cloudcode.aipp.conversation.thumbsdown" -> conversationInteractionEvent(sourceExtensionJson, "THUMBSDOWN")
        else -> null
      }
      // add timestamp if a metric is created
      metric?.setTimestamp(Instant.ofEpochMilli(logEvent.eventTimeMs).toString())
    }
  }

  private fun inlineCompletionOfferedEvent(sourceExtensionJson: SourceExtensionJson): CodeAssistMetric {
    val eventMetadataMap = eventMetaDataMap(sourceExtensionJson.eventMetadata)
    val inlineCompletionOffered = InlineCompletionOffered().apply {
      // A missing completion_method key leaves the field null rather than producing a bare prefix.
      this.completionMethod = eventMetadataMap["completion_method"]?.let {
        "COMPLETION_METHOD_${CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, it)}"
      }
      this.completionMode = eventMetadataMap["completion_mode"]
      // Both timing keys hold milliseconds and are turned into seconds strings, so "1200" becomes
      // "1.200s".
      this.displayLength = eventMetadataMap["duration_shown_ms"]?.let { millisToDurationString(it) }
      this.language = eventMetadataMap["language"]
      // toLongOrNull leaves the field null for text that is not an integer, such as "3.0".
      this.resultCount = eventMetadataMap["result_count"]?.toLongOrNull()
      this.responseReceivedIndex = eventMetadataMap["response_received_index"]?.toLongOrNull()
      this.responseLatency = eventMetadataMap["duration_ms"]?.let { millisToDurationString(it) }
      this.status = getStatusByMetadata(eventMetadataMap)
      this.traceId = sourceExtensionJson.traceId
    }
    return CodeAssistMetric().apply { this.inlineCompletionOffered = inlineCompletionOffered }
  }

  private fun inlineCompletionAcceptedEvent(sourceExtensionJson: SourceExtensionJson): CodeAssistMetric {
    val eventMetadataMap = eventMetaDataMap(sourceExtensionJson.eventMetadata)
    val inlineCompletionAccepted = InlineCompletionAccepted().apply {
      // Here "FooBar" becomes "COMPLETION_METHOD_FOO_BAR", the same as for offered events.
      this.completionMethod = eventMetadataMap["completion_method"]?.let {
        "COMPLETION_METHOD_${CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, it)}"
      }
      this.language = eventMetadataMap["language"]
      // Partial-acceptance counts stay null when the metadata lacks them or holds non-integer
      // text.
      this.partialAcceptedCharacters = eventMetadataMap["partial_accepted_characters"]?.toLongOrNull()
      this.partialAcceptedLines = eventMetadataMap["partial_accepted_lines"]?.toLongOrNull()
      this.responseLines = eventMetadataMap["response_lines"]?.toLongOrNull()
      this.responseSize = eventMetadataMap["response_size"]?.toLongOrNull()
      this.score = eventMetadataMap["score"]?.toFloatOrNull()
      // responseAcceptedIndex is read from the same response_received_index key that offered
      // events use.
      this.responseAcceptedIndex = eventMetadataMap["response_received_index"]?.toLongOrNull()
      this.status = getStatusByMetadata(eventMetadataMap)
      this.traceId = sourceExtensionJson.traceId
      this.acceptedCommentLines = eventMetadataMap["v2_comment_lines_count"]?.toLongOrNull()
    }
    return CodeAssistMetric().apply { this.inlineCompletionAccepted = inlineCompletionAccepted }
  }

  private fun conversationOfferedEvent(sourceExtensionJson: SourceExtensionJson): CodeAssistMetric {
    val eventMetadataMap = eventMetaDataMap(sourceExtensionJson.eventMetadata)
    // The latency object is always attached, even when both timing keys are absent and its fields
    // stay null.
    val streamingLatency = StreamingLatency().apply {
      this.totalLatency = eventMetadataMap["duration_ms"]?.let { millisToDurationString(it) }
      this.firstMessageLatency = eventMetadataMap["time_to_first_token_ms"]?.let { millisToDurationString(it) }
    }
    val conversationOffered = ConversationOffered().apply {
      this.streamingLatency = streamingLatency
      this.citationCount = eventMetadataMap["citation_count"]?.toLongOrNull()
      // toBoolean yields true only for "true" in any letter case; any other present value gives
      // false.
      this.includedCode = eventMetadataMap["included_code"]?.toBoolean()
      this.status = getStatusByMetadata(eventMetadataMap)
      this.traceId = sourceExtensionJson.traceId
    }
    return CodeAssistMetric().apply { this.conversationOffered = conversationOffered }
  }

  /**
   * Code generation events carry no metadata here, so they map to an empty GenerateCodeUI.
   */
  private fun generateCodeEvent(): CodeAssistMetric {
    val generateCodeUI = GenerateCodeUI()
    return CodeAssistMetric().apply { this.generateCodeUi = generateCodeUI }
  }

  /**
   * The interaction label comes from the caller's event-name match, not from the metadata.
   */
  private fun conversationInteractionEvent(sourceExtensionJson: SourceExtensionJson, interaction: String): CodeAssistMetric {
    val eventMetadataMap = eventMetaDataMap(sourceExtensionJson.eventMetadata)
    val conversationInteraction = ConversationInteraction().apply {
      this.interaction = interaction
      this.status = getStatusByMetadata(eventMetadataMap)
      this.traceId = sourceExtensionJson.traceId
    }
    return CodeAssistMetric().apply { this.conversationInteraction = conversationInteraction }
  }

  private fun eventMetaDataMap(eventMetadataList: List<EventMetadata>): Map<String, String> {
    // With duplicate keys, the later entry wins. An empty list gives an empty map, so every field
    // lookup returns null.
    return eventMetadataList.associate { metadata -> metadata.key to metadata.value }
  }

  /**
   * Only an absent failure_reason counts as success. Any reason other than "empty" or
   * "client_cancelled", such as "timeout", maps to the unknown-error status.
   */
  private fun getStatusByMetadata(eventMetadataMap: Map<String, String>) =
    when (eventMetadataMap["failure_reason"]) {
      null -> "ACTION_STATUS_NO_ERROR"
      "empty" -> "ACTION_STATUS_EMPTY"
      "client_cancelled" -> "ACTION_STATUS_CANCELLED"
      else -> "ACTION_STATUS_ERROR_UNKNOWN"
    }
}
