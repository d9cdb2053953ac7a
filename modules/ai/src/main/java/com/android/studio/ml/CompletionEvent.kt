package com.android.studio.ml

import aida.io.grpc.Status
import com.android.tools.idea.studiobot.MimeType
import org.HdrHistogram.Recorder

/** A usage event reported to [MetricsReporter]; the reporters log it as it is. */
sealed interface CompletionEvent {
  /** A completion request to [modelId] failed, with the service's [status] when it gave one. */
  data class CompletionRequestError(val modelId: String, val status: Status?) : CompletionEvent

  /**
   * The completions of a period, summed up: the user's activity with completion (how many were shown and accepted, the
   * requests' latencies and how long the suggestions not accepted were shown, in milliseconds).
   */
  class CompletionAggregateEvent(
    val modelId: String,
    val trigger: Trigger,
    val mimeType: MimeType?,
    val completionsShown: Int,
    val completionsAccepted: Int,
    val latencies: Recorder,
    val notAcceptedShownDurations: Recorder,
  ) : CompletionEvent

  /** Who asked for a completion: the user, or typing. */
  enum class Trigger { USER, AUTOMATIC }
}
