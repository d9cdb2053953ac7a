package com.android.tools.sherlock.common.system.perfetto.models

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/** The trace's metadata table: one [Entry] per name, in the table's order. */
data class TraceMetadata(val metadata: List<Entry>) {
  data class Entry(val name: String, val value: String)

  /** The trace's unique id, when the trace records one. */
  val traceUuid: String?
    get() = metadata.firstOrNull { it.name == "trace_uuid" }?.value

  /** Whether the trace is an ART method trace, which has no system tracks. */
  val isArtMethodTrace: Boolean
    get() = metadata.any { it.name == "trace_type" && it.value == "art_method" }

  companion object {
    const val QUERY =
      "SELECT name, COALESCE(str_value, CAST(int_value AS TEXT)) AS value FROM metadata ORDER BY name"

    fun load(qe: QueryEngine): ListenableFuture<TraceMetadata> =
      MoreFutures.transform(qe.query(QUERY)) { result ->
        TraceMetadata(List(result.numRows) { Entry(result.getRow(it).getString(0), result.getRow(it).getString(1)) })
      }
  }
}
