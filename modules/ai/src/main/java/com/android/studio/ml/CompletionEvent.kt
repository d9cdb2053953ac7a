package com.android.studio.ml

import aida.io.grpc.Status

/** A usage event reported to [MetricsReporter]; the reporters log it as it is. */
interface CompletionEvent {
  /** A completion request to [modelId] failed, with the service's [status] when it gave one. */
  data class CompletionRequestError(val modelId: String, val status: Status?) : CompletionEvent

  /** The completions of a period, summed up: the user's activity with completion. */
  class CompletionAggregateEvent : CompletionEvent

  /** Who asked for a completion: the user, or typing. */
  enum class Trigger { USER, AUTOMATIC }
}
