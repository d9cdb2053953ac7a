package com.android.altlang.dap.trace

import com.android.altlang.dap.core.client.DapWireDirection
import kotlin.LazyThreadSafetyMode

/**
 * One recorded trace row, captured at the wire level.
 *
 * @param id id of the row
 * @param timestampMillis wall-clock time the message was seen
 * @param direction wire direction of the message; null for rows not tied to a wire message
 * @param kind SESSION / REQUEST / RESPONSE / REVERSE_REQUEST / REVERSE_RESPONSE / EVENT
 * @param name name of the row
 * @param summary one-line human summary
 * @param rawJson original JSON payload (pretty-printed lazily)
 * @param elapsedMs request→response delta if known
 * @param isHighFrequency flag for high-frequency events
 * @param updateCount counter for in-place updates
 * @param outputText decoded text payload for `output` events; null for non-text events
 * @param progressId DAP `progressId` correlated with this event; null when there is none
 */
data class DapTraceEntry(
  val id: Int,
  val timestampMillis: Long,
  val direction: DapWireDirection?,
  val kind: DapTraceKind,
  val name: String,
  val summary: String,
  val rawJson: String,
  val elapsedMs: Long? = null,
  val isHighFrequency: Boolean = false,
  /** In-place update counter. */
  val updateCount: Int = 1,
  /** Decoded text payload for `output` events; null otherwise. */
  val outputText: String? = null,
  /** DAP `progressId` of this event; null if n/a. */
  val progressId: String? = null,
) {
  /** Pretty-printed JSON, computed on demand from [rawJson] and memoised. */
  val formattedJson: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
    // PUBLICATION lets concurrent first reads each run prettyPrint, with one result kept, so it
    // must be free of side effects. Because it is declared in the body, this value stays out of
    // equals, hashCode and toString, and each copy() computes it again.
    DapTraceFormatter.prettyPrint(rawJson)
  }

  /** Whether this row matches a (case-insensitive) text [filter] on summary or raw JSON. */
  fun matches(filter: String): Boolean =
    filter.isBlank() ||
      summary.contains(filter, ignoreCase = true) ||
      rawJson.contains(filter, ignoreCase = true)
}
