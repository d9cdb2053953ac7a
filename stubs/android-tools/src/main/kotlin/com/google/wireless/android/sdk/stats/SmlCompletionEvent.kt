// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SmlCompletionEvent: a period's inline
// completions summed up (shown, accepted, latency histograms), with builders in the protobuf style.
package com.google.wireless.android.sdk.stats

/**
 * An unset aggregate, like an unset histogram below, is null here, whereas protobuf getters return
 * the default instance; there are no has-methods either.
 */
data class SmlCompletionEvent(val aggregate: CompletionAggregateEvent?) {
  data class CompletionAggregateEvent(
    val modelId: String, val trigger: Trigger, val fileType: EditorFileType, val completionsShown: Int,
    val completionsAccepted: Int, val latenciesMs: Histogram?, val notAcceptedShownDurationsMs: Histogram?,
  ) {
    enum class Trigger { UNKNOWN_TRIGGER, AUTOMATIC, USER }

    class Builder {
      private var modelId = ""
      private var trigger = Trigger.UNKNOWN_TRIGGER
      private var fileType = EditorFileType.UNKNOWN
      private var completionsShown = 0
      private var completionsAccepted = 0
      private var latenciesMs: Histogram? = null
      private var notAcceptedShownDurationsMs: Histogram? = null

      fun setModelId(value: String) = apply { modelId = value }
      fun setTrigger(value: Trigger) = apply { trigger = value }
      fun setFileType(value: EditorFileType) = apply { fileType = value }
      fun setCompletionsShown(value: Int) = apply { completionsShown = value }
      fun setCompletionsAccepted(value: Int) = apply { completionsAccepted = value }
      fun setLatenciesMs(value: Histogram) = apply { latenciesMs = value }
      fun setNotAcceptedShownDurationsMs(value: Histogram) = apply { notAcceptedShownDurationsMs = value }
      fun build() = CompletionAggregateEvent(
        modelId, trigger, fileType, completionsShown, completionsAccepted, latenciesMs, notAcceptedShownDurationsMs,
      )
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var aggregate: CompletionAggregateEvent? = null

    fun setAggregate(value: CompletionAggregateEvent.Builder) = apply { aggregate = value.build() }
    fun build() = SmlCompletionEvent(aggregate)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
