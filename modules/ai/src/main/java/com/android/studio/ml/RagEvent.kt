package com.android.studio.ml

/** A code search (RAG) event, reported to [MetricsReporter]. */
sealed interface RagEvent {
  /** A search tool that failed, and why (e.g. `IndexerInactive(embedding)`). */
  data class RagToolErrorReport(val reason: String) : RagEvent
}
