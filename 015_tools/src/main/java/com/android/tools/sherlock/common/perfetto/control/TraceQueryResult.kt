package com.android.tools.sherlock.common.perfetto.control

/**
 * Result of a query executed by [TraceQuery] via [TraceQuery.runQuery].
 *
 * Values are converted to strings. [rows] holds at most the requested number of rows, while
 * [totalRowCount] is the full number of rows the query returned.
 */
data class TraceQueryResult(
  val columns: List<String>,
  val rows: List<List<String?>>,
  val totalRowCount: Int,
)
